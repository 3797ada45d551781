/*
 * Builds the list adapter for a user's profile image and sub contents, and binds one sub-content
 * item's thumbnail, placeholder, movie overlay and play icon. buildAdapter puts the profile image
 * item first, then the sub contents sorted by descending type value, and drops movies while
 * CustomApplication reports sub movies unavailable. create and createDefault$default fill in the
 * optional layout and icon arguments through a bit mask. bindItem picks the URL to load from the
 * content type, hands it to GlideUtil, and drives the item's views through one VisibilityUpdater
 * before loading, on success and on failure.
 */
package app.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import app.adapter.UserSubContentAdapter;

import app.model2.SubContent;
import app.model2.UserProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.garlero.util.app.CustomApplication;
import jp.garlero.util.common.GlideUtil;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function3;

public final class BannerHelper {

    public static final Companion Companion = new Companion(null);

    /**
     * Holds the item's views and content so bindItem's immediate updates and both load callbacks
     * change the same views; invoke unboxes its three Boolean arguments, so a null argument would
     * throw.
     */
    private static final class VisibilityUpdater extends Lambda implements Function3 {
        final ImageView playIcon;

        final SubContent subContent;

        final View placeholder;

        final View movieOverlay;

        VisibilityUpdater(ImageView playIcon, SubContent subContent, View placeholder, View movieOverlay) {
            super(3);
            this.playIcon = playIcon;
            this.subContent = subContent;
            this.placeholder = placeholder;
            this.movieOverlay = movieOverlay;
        }

        @Override
        public Object invoke(Object obj, Object obj2, Object obj3) {
            updateVisibility((Boolean) obj,(Boolean) obj2,(Boolean) obj3);
            return Unit.INSTANCE;
        }

        /**
         * In bindItem's calls, z is false only for the pre-load state, z2 is true only after a
         * failed load, and z3 is true when a second URL exists; any null view is left untouched.
         */
        public final void updateVisibility(boolean z, boolean z2, boolean z3) {
            ImageView imageView = playIcon;
            if (imageView != null) {
                // The play icon shows only for a movie in a finished state, and the failure branch
                // below hides it again.
                imageView.setVisibility(this.subContent.getType() == SubContent.ContentType.MOVIE && z ? View.VISIBLE : View.GONE);
            }
            // Pre-load state: the placeholder shows unless z3 is set and the overlay is hidden;
            // the play icon was already hidden above because z is false.
            if (!z) {
                if (!z3) {
                    View view = placeholder;
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
                View view2 = movieOverlay;
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            View view3 = placeholder;
            if (view3 != null) {
                view3.setVisibility(View.GONE);
            }
            View view4 = movieOverlay;
            // A failure swaps the play icon for the movie overlay; otherwise the overlay is hidden
            // and the play icon keeps the state set above.
            if (!z2) {
                if (view4 != null) {
                    view4.setVisibility(View.GONE);
                }
            } else {
                if (view4 != null) {
                    view4.setVisibility(View.VISIBLE);
                }
                ImageView imageView2 = playIcon;
                if (imageView2 != null) {
                    imageView2.setVisibility(View.GONE);
                }
            }
        }
    }

    public static final class Companion {

        /**
         * Fills defaults by bit: bit 4 replaces num with null and bit 8 replaces z with true;
         * other bits and obj are not read.
         */
        public static UserSubContentAdapter createDefault$default(Companion companion, FragmentActivity activity, UserProfile user, Integer num, boolean z, UserSubContentAdapter.ContentActionListener listener, int mask, Object obj) {
            if ((mask & 4) != 0) {
                num = null;
            }
            if ((mask & 8) != 0) {
                z = true;
            }
            return companion.buildAdapter(activity, user, num, z, listener);
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Creates the adapter with default options
        public final UserSubContentAdapter create(FragmentActivity activity, UserProfile userProfile
        , UserSubContentAdapter.ContentActionListener listener) {
            // Mask 12 is 4 | 8, so both defaults apply: no custom layout, and
            // showMovieFallbackIcon becomes true even though false is passed here.
            return createDefault$default(this, activity, userProfile, null, false,
                    listener,
                    12,
                    null);
        }


        // Builds the adapter from the user image and the user's sub contents
        public final UserSubContentAdapter buildAdapter(FragmentActivity activity,
                                                   UserProfile user,
                                                   Integer customLayout,
                                                   boolean showMovieFallbackIcon,
                                                   UserSubContentAdapter.ContentActionListener listener) {
            // Throws when activity is null; user may be null, which yields an adapter over an
            // empty list.
            Intrinsics.checkNotNullParameter(activity, "activity");
            List<UserSubContentAdapter.ContentItem> subBanners = new ArrayList<>();
            // Include the user image if available
            if (user != null && user.hasImage120Url()) {
                // The profile image item, flagged by true and carrying no sub content, is inserted
                // into the empty list, so it sits ahead of every sub content.
                subBanners.add(0,new UserSubContentAdapter.ContentItem(true, user,null));
            }
            List<SubContent> getSubContents = null;
            if (user != null) {
                // Sort the sub contents by type value, descending
                List<SubContent> subContentList = user.subContentList;
                if (subContentList != null) {
                    getSubContents =
                            CollectionsKt.sortedWith(subContentList,new Comparator<SubContent>() {
                                @Override
                                public final int compare(SubContent subContent1, SubContent subContent2) {
                                    // The arguments are swapped to sort in descending order:
                                    // entries with type values 2 and 1 come out as 2, then 1.
                                    // sortedWith returns a new list, so user.subContentList keeps
                                    // its order.
                                    return Integer.compare(subContent2.getType().getValue(), subContent1.getType().getValue());
                                }
                            });
                }
            }
            // True when there is nothing to add, that is when user or its list is null or the list
            // is empty.
            boolean subContentExist = getSubContents == null || getSubContents.isEmpty();
            if (!subContentExist) {
                for(SubContent content : getSubContents){
                    // Include the additional image if valid
                    if (!CustomApplication.isSubMovieAvailable() && content.getType() == SubContent.ContentType.MOVIE) {
                        continue;
                    }
                    subBanners.add(new UserSubContentAdapter.ContentItem(false,user, content));
                }
            }

            UserSubContentAdapter adapter;
            // A non-null customLayout becomes the adapter's row layout resource in place of the
            // default row.
            if(null!=customLayout){
                adapter =  new UserSubContentAdapter(activity, subBanners,customLayout,showMovieFallbackIcon, listener);
            }else{
                // Without a custom layout the adapter's default row layout is used.
                adapter = new UserSubContentAdapter(activity, subBanners, jp.garlero.R.layout.activity_my_page_main_profile_image_row,showMovieFallbackIcon, listener);
            }

            return adapter;
        }

        /**
         * Does nothing when subContent or thumbnail is null; the other three views may be null,
         * and VisibilityUpdater then skips them.
         */
        public final void bindItem(SubContent subContent, ImageView thumbnail, View placeholder, View movieOverlay, ImageView playIcon) {
            // Guard against null views or content
            if (subContent != null && thumbnail != null) {
                // Sub movies are skipped while they are unavailable
                if (!CustomApplication.isSubMovieAvailable() && subContent.getType() == SubContent.ContentType.MOVIE) {
                    return;
                }

                // Choose the correct URL based on type
                String targetUrl = null;
                // Each lookup maps the type to a case; types mapped to neither case leave
                // the URL null and fall into the no-URL branch.
                switch (subContent.getType() == SubContent.ContentType.IMAGE ? 1 : subContent.getType() == SubContent.ContentType.MOVIE ? 2 : 0) {
                    case 1: targetUrl = subContent.getThumbUrl();
                        break;
                    case 2: targetUrl = subContent.getUrl();
                        break;
                }

                String thumbnailUrl = null;
                // Only images get a second URL, their full url, while they load their thumbUrl
                // first; a movie loads its url with no second URL, so its pre-load state shows the
                // placeholder.
                switch (subContent.getType() == SubContent.ContentType.IMAGE ? 1 : 0) {
                    case 1: thumbnailUrl = subContent.getUrl();
                        break;
                }

                // One updater serves the immediate updates and both GlideUtil callbacks, so they
                // all act on the same views.
                Function3 updater = new VisibilityUpdater(playIcon, subContent, placeholder, movieOverlay);

                // If there’s no URL at all, we never show any overlay
                boolean invalidUrl = (targetUrl == null || targetUrl.length() == 0);
                if (invalidUrl) {
                    // With (true, false, false) the placeholder and overlay are hidden and a movie
                    // shows its play icon; no load is started.
                    updater.invoke(true, false, false);
                    return;
                }

                // Initial state while loading; the placeholder stays hidden when a fallback URL exists
                updater.invoke(false, false, !(thumbnailUrl == null || thumbnailUrl.length() == 0));


                // Dispatch the full pipeline through GlideUtil
                GlideUtil.loadImage(thumbnail.getContext(), targetUrl,thumbnailUrl, thumbnail, null, null, null, new GlideUtil.ImageLoadCallback() {
                    @Override
                    public void onLoaded() {
                        // Loaded state: placeholder and overlay hidden, play icon shown for
                        // movies.
                        updater.invoke(true, false, false);
                    }
                    @Override
                    public void onFailed() {
                        // Failed state hides the placeholder and play icon and shows the movie
                        // overlay; the thumbnail view is then forced visible as well.
                        updater.invoke(true, true, false);
                        thumbnail.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
