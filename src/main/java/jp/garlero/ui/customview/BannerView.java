/*
 * Runs an auto-advancing ViewPager of banners with a row of indicator dots under it. The items
 * list is shared with BannerPagerAdapter, so callers change it with addItems or clearItems and
 * then call reload, which notifies the adapter, rebuilds the dots and re-arms the timer. Each
 * timer fires once after 4 s and posts one page advance to the handler. A drag cancels the timer,
 * and each idle scroll state starts a new one.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.adapter.BannerPagerAdapter;

import app.model2.Banner;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

public class BannerView extends LinearLayout {

	private ViewPager pager;
	private LinearLayout indicatorContainer;
	/**
	 * The adapter receives this same list instance, so changes to it reach the pager only after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Banner> items;
	private ArrayList<View> indicators;
	private BannerPagerAdapter adapter;
	private Handler handler;
	private Timer timer;
	private View root;

	public BannerView(Context context) {
		this(context, null);
	}

	public BannerView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BannerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		items = new ArrayList<>();
		indicators = new ArrayList<>();
		// The handler is tied to the constructing thread's looper. Timer tasks run on the timer's
		// own thread, so they post here before touching the pager.
		handler = new Handler();
		View view = inflate(context, R.layout.view_banner_area, this);
		root = view.findViewById(R.id.root);
		indicatorContainer = view.findViewById(R.id.indicator);
		adapter = new BannerPagerAdapter(items, context);
		pager = view.findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				updateIndicators();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// A drag cancels the pending advance, and settling back to idle restarts the full
				// 4 s countdown.
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					stopTimer();
				} else if (state == ViewPager.SCROLL_STATE_IDLE) {
					startAutoScroll();
				}
			}
		});
		// Items are still empty at this point, so the first tick finds size 0 and does nothing.
		// Scrolling resumes only after reload() or a scroll that ends idle.
		startAutoScroll();
		setClipToPadding(false);
		setClipChildren(false);
	}

	/**
	 * The pager is not notified here; call reload() afterwards.
	 */
	public void addItems(ArrayList<Banner> items) {
		this.items.addAll(items);
	}

	public void clearItems() {
		this.items.clear();
	}

	public boolean isItemsEmpty() {
		return this.items.isEmpty();
	}

	/**
	 * The adapter is notified first so the pager's current item matches the new data before the
	 * dots are rebuilt and coloured.
	 */
	public void reload() {
		adapter.notifyDataSetChanged();
		rebuildIndicators();
		updateIndicators();
		startAutoScroll();
	}

	public void setInterceptDisabled(boolean disabled) {
		pager.requestDisallowInterceptTouchEvent(disabled);
	}

	public void setBannerListener(BannerPagerAdapter.BannerClickListener listener) {
		if (adapter != null) {
			adapter.setListener(listener);
		}
	}

	public void setBannerVisibility(int visibility) {
		root.setVisibility(visibility);
	}

	/**
	 * バナーのトップマージン設定.
	 * ルートレイアウト(バナーが中に含まれているレイアウト)に対しマージンを設定します。
	 */
	public void setRootViewTopMargin(int top) {
		if (root == null) return;
		// This assumes the parent gave root MarginLayoutParams; any other type throws
		// ClassCastException. The params are edited in place and take effect on the next layout
		// pass.
		ViewGroup.MarginLayoutParams params = (MarginLayoutParams) root.getLayoutParams();
		params.setMargins(params.leftMargin, top, params.rightMargin, params.bottomMargin);
	}

	public void setSwipeRefreshLayout(@SuppressWarnings("unused") SwipeRefreshLayout swipeRefreshLayout) {
	}

	/**
	 * ページャー高さ更新.
	 */
	public void updatePagerHeight(int widthPx, int vertical, int horizontal) {
		// The height keeps the padding and scales the rest of the width by vertical/horizontal.
		// For example, padding 16, width 1000 and a ratio of 1/2 give 16 + 984 × 0.5 = 508 px.
		float padding = CustomApplication.appContext.getResources().getDimension(R.dimen.banner_content_padding);
		pager.setLayoutParams(
				new LayoutParams(
						LayoutParams.MATCH_PARENT,
						(int) (padding + (widthPx - padding) * ((float) vertical / horizontal))));
		if (adapter != null) {
			adapter.setItemWidth(widthPx);
		}
	}

	private void rebuildIndicators() {
		indicatorContainer.removeAllViews();
		indicators.clear();
		int size = items.size();
		// A single banner hides the dots. With no banners the container stays visible but empty.
		if (size == 1) {
			indicatorContainer.setVisibility(GONE);
		} else {
			indicatorContainer.setVisibility(VISIBLE);
			for (int i = 0; i < size; i++) {
				View indicator = new View(this.getContext());
				int indicatorSize = CustomApplication.appContext.getResources().getDimensionPixelSize(R.dimen.banner_indicator_circle_height);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						indicatorSize,
						indicatorSize);
				int margin = CustomApplication.appContext.getResources().getDimensionPixelSize(R.dimen.banner_indicator_top_margin);
				params.leftMargin = margin;
				params.rightMargin = margin;
				indicator.setLayoutParams(params);
				indicators.add(indicator);
				indicatorContainer.addView(indicator);
			}
		}
	}

	// 4秒後に次のページへ送る。スクロール停止時に再度呼ばれる
	private synchronized void startAutoScroll() {
		// Cancelling any previous timer ensures that at most one advance is pending.
		stopTimer();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							int size = items.size();
							// With zero or one banner there is nothing to rotate to.
							if (size <= 1) {
								return;
							}
							int next = pager.getCurrentItem() + 1;
							// The index wraps past the last page back to the first. With size 3
							// and current item 2, next is 3, so the index becomes 0.
							int index = next >= size ? 0 : next;
							pager.setCurrentItem(index);
						} catch (Exception ignored) {
						}
					}
				});
			}
		}, 4000L);
	}

	private void updateIndicators() {
		int size = indicators.size();
		// A single banner has no dots to colour, and an empty list makes the loop below do
		// nothing.
		if (size == 1) return;
		int index;
		for (int i = 0; i < size; i++) {
			index = i;
			// Exactly one dot, the one at the pager's current position, gets the selected
			// drawable.
			boolean selected = index == pager.getCurrentItem();
			View target = indicators.get(i);
			target.setBackgroundResource(selected ? R.drawable.circle_app_pair_color : R.drawable.circle_disable_color);
		}
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

}
