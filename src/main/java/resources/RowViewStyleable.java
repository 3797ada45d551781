/*
 * Collects int arrays of attribute ids for custom views. Some arrays are written out as literals
 * here, and the rest are taken from the generated R.styleable class.
 */
package resources;

import jp.garlero.R;

public final class RowViewStyleable {
	/**
	 * These arrays are fixed literals, unlike the R.styleable references below, so they do not
	 * follow changes to the generated resources.
	 */
	public static final int[] layoutAttrs = {2130968576};
	public static final int[] cardAttrs = {2130968652, 2130968865, 2130969300, 2130969301, 2130969302, 2130969303, 2130969449, 2130969457};
	public static final int[] chipAttrs = {2130968935, 2130969078, 2130969079, 2130969080, 2130969081};
	public static final int[] fabAttrs = {2130969460};
	public static final int[] dividerAttrs = {2130968673};
	public static final int[] toolbarAttrs = {2130969061, 2130969086, 2130969087, 2130969237, 2130969584, 2130969585};
	public static final int[] searchAttrs = {2130969320};
	public static final int[] tabAttrs = {2130969372};
	public static final int[] tabItemAttrs = {2130969373};
	public static final int[] switchAttrs = {2130968987};
	/**
	 * Each of these fields points at the same array object as its R.styleable counterpart, so the
	 * two names refer to one array.
	 */
	public static final int[] LAST_LOGIN = R.styleable.LAST_LOGIN;
	public static final int[] LAST_LOGIN_BANNER = R.styleable.LAST_LOGIN_BANNER;
	public static final int[] HEADER_OWN_INFO = R.styleable.HEADER_OWN_INFO;
	public static final int[] OPTION_ROW_VIEW = R.styleable.OPTION_ROW_VIEW;
	public static final int[] CustomFullscreenVideoLayout = R.styleable.CustomFullscreenVideoLayout;
	public static final int[] FadeEdgeView = R.styleable.FadeEdgeView;
	public static final int[] FadeEdgeTextView = R.styleable.FadeEdgeTextView;
	public static final int[] rowViewAttrs = R.styleable.rowViewAttrs;
	public static final int[] styleables = R.styleable.styleables;
}
