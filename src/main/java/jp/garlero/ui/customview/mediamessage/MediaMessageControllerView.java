/*
 * A media-message composer panel: photo, camera, video and sound buttons plus a help button report
 * taps to a Listener, and three fixed slots show a thumbnail or an empty, error or loading state.
 * The constructor inflates the layout and routes every button through wrapClickListener, so all
 * taps share one debounce flag. It then looks up the per-slot views by generated id names, styles
 * the video and sound buttons from CustomApplication flags, and sets point-cost labels and button
 * aspect ratios. Callers set a Listener and call setPermanentMedia, which rebuilds all three slots
 * on each call; the retry path calls it again itself.
 */
package jp.garlero.ui.customview.mediamessage;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import media.CallSource;
import media.MediaType;

import app.model.message.MediaItem;

/**
 * Holds three slots indexed 0 to 2; each per-slot array below has the same length, and the same
 * index always refers to the same slot.
 */
public final class MediaMessageControllerView extends ConstraintLayout {
   /**
    * The items from the latest setPermanentMedia call; thumbnail taps read from here at tap time.
    */
   private MediaItem[] mediaItems;
   /**
    * A slot's entry stays null when its view is missing or is not a RelativeLayout, and every
    * later use checks for null.
    */
   private RelativeLayout[] permanentMediaLayouts;
   private View[] emptyViews;
   private View[] errorViews;
   private View[] progressViews;
   /**
    * One flag shared by every wrapped listener, so a tap on any button or slot blocks taps on all
    * the others until it is restored.
    */
   private boolean clickEnabled;
   /**
    * May be null; every callback checks it before calling, so taps made before a listener is set
    * are dropped.
    */
   private MediaMessageControllerView.Listener listener;

   // Ignores further clicks on any wrapped listener for 500 ms after one is handled.
   private final View.OnClickListener wrapClickListener(final View.OnClickListener listener) {
      // A null listener yields null rather than a wrapper, so nothing is attached for it.
      return listener != null ? (View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View view) {
            if (MediaMessageControllerView.this.clickEnabled) {
               // The flag is cleared before the delegate runs, so a second tap that arrives while
               // the delegate is still running is dropped too.
               MediaMessageControllerView.this.clickEnabled = false;
               listener.onClick(view);
               (new Handler()).postDelayed((Runnable)(new Runnable() {
                  public final void run() {
                     // The Handler is created on the clicking thread, so the flag is restored on
                     // that same thread's looper once the delay has passed.
                     MediaMessageControllerView.this.clickEnabled = true;
                  }
               }), 500L);
            }
         }
      }) : null;
   }

   // Resolves a view id from its resource name.
   private final int getIdByName(String name) {
      // getIdentifier returns 0 when the app package has no id of that name.
      Resources resources = this.getResources();
      Context context = this.getContext();
      return resources.getIdentifier(name, "id", context.getPackageName());
   }

   /**
    * Runs when the view is inflated from XML. The arrays are allocated before the layout is
    * inflated, because the slot lookup loop below fills them.
    */
   public MediaMessageControllerView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.mediaItems = new MediaItem[3];
      this.permanentMediaLayouts = new RelativeLayout[3];
      this.emptyViews = new View[3];
      this.errorViews = new View[3];
      this.progressViews = new View[3];
      this.clickEnabled = true;
      // With this view as the root, the layout's children attach to it and the returned view is
      // this view itself.
      View view = android.view.View.inflate(this.getContext(), R.layout.view_media_message_controller, (ViewGroup)this);
      view.findViewById(R.id.imageBtn).setOnClickListener(this.wrapClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View it) {
            MediaMessageControllerView.Listener listener = MediaMessageControllerView.this.getListener();
            if (listener != null) {
               listener.onSourceSelected(CallSource.FROM_PHOTO);
            }

         }
      })));
      view.findViewById(R.id.cameraBtn).setOnClickListener(this.wrapClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View it) {
            MediaMessageControllerView.Listener listener = MediaMessageControllerView.this.getListener();
            if (listener != null) {
               listener.onSourceSelected(CallSource.FROM_CAMERA);
            }

         }
      })));
      // The flag is read at tap time, so a later change affects what the tap does, while the
      // colours set further down reflect the flag only as it was at construction.
      view.findViewById(R.id.movieBtn).setOnClickListener(this.wrapClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View it) {
            // When video sending is off, the listener is not called and a long toast explains why.
            if (CustomApplication.isMovieSendEnabled()) {
               MediaMessageControllerView.Listener listener = MediaMessageControllerView.this.getListener();
               if (listener != null) {
                  listener.onSourceSelected(CallSource.FROM_VIDEO);
               }
            } else {
               Toast.makeText(MediaMessageControllerView.this.getContext(), R.string.media_message_controller_movie_btn_error, Toast.LENGTH_LONG).show();
            }

         }
      })));
      view.findViewById(R.id.soundBtn).setOnClickListener(this.wrapClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View it) {
            if (CustomApplication.isSoundSendEnabled()) {
               MediaMessageControllerView.Listener listener = MediaMessageControllerView.this.getListener();
               if (listener != null) {
                  listener.onSourceSelected(CallSource.FROM_MICROPHONE);
               }
            } else {
               Toast.makeText(MediaMessageControllerView.this.getContext(), R.string.media_message_controller_sound_btn_error, Toast.LENGTH_LONG).show();
            }

         }
      })));
      view.findViewById(R.id.permanentHelpBtn).setOnClickListener(this.wrapClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View it) {
            MediaMessageControllerView.Listener listener = MediaMessageControllerView.this.getListener();
            if (listener != null) {
               listener.onHelpClick();
            }

         }
      })));

      // Slot i binds to ids ending in i + 1; for example, i = 0 reads permanentMedia1, emptyView1,
      // errorView1 and progress1.
      for(int i = 0; i < 3; ++i) {
         View permanentMedia = view.findViewById(this.getIdByName("permanentMedia" + (i + 1)));
         if (permanentMedia instanceof RelativeLayout) {
            this.permanentMediaLayouts[i] = (RelativeLayout)permanentMedia;
         }

         // A name with no matching id leaves null in the array, which setPermanentMedia tolerates.
         this.emptyViews[i] = view.findViewById(this.getIdByName("emptyView" + (i + 1)));
         this.errorViews[i] = view.findViewById(this.getIdByName("errorView" + (i + 1)));
         this.progressViews[i] = view.findViewById(this.getIdByName("progress" + (i + 1)));
      }

      // With video sending off, the icon and label use the disabled colour and the error icon
      // shows; with it on, they use the primary colour.
      int movieBtnColorRes;
      int movieBtnErrorVisibility;
      if (!CustomApplication.isMovieSendEnabled()) {
         movieBtnColorRes = R.color.app_button_disable_color;
         // The error icon shows only while the feature is off.
         movieBtnErrorVisibility = View.VISIBLE;
      } else {
         movieBtnColorRes = R.color.app_primary_color;
         movieBtnErrorVisibility = View.GONE;
      }

      int soundBtnErrorVisibility;
      int soundBtnColorRes;
      // These casts require movieBtnIcon to be an ImageView and movieBtnLabel a TextView; any
      // other type throws ClassCastException.
      View movieBtnIcon = view.findViewById(R.id.movieBtnIcon);
      ((ImageView)movieBtnIcon).setImageTintList(ContextCompat.getColorStateList(this.getContext(), movieBtnColorRes));
      View movieBtnLabel = view.findViewById(R.id.movieBtnLabel);
      ((TextView)movieBtnLabel).setTextColor(ContextCompat.getColor(this.getContext(), movieBtnColorRes));
      View movieBtnErrorIcon = view.findViewById(R.id.movieBtnErrorIcon);
      movieBtnErrorIcon.setVisibility(movieBtnErrorVisibility);
      // Same styling as for video, with the branches in the opposite order but the same outcome
      // for each flag value.
      if (CustomApplication.isSoundSendEnabled()) {
         soundBtnColorRes = R.color.app_primary_color;
         soundBtnErrorVisibility = View.GONE;
      } else {
         soundBtnColorRes = R.color.app_button_disable_color;
         soundBtnErrorVisibility = View.VISIBLE;
      }

      View soundBtnIcon = view.findViewById(R.id.soundBtnIcon);
      ((ImageView)soundBtnIcon).setImageTintList(ContextCompat.getColorStateList(this.getContext(), soundBtnColorRes));
      View soundBtnLabel = view.findViewById(R.id.soundBtnLabel);
      ((TextView)soundBtnLabel).setTextColor(ContextCompat.getColor(this.getContext(), soundBtnColorRes));
      View soundBtnErrorIcon = view.findViewById(R.id.soundBtnErrorIcon);
      soundBtnErrorIcon.setVisibility(soundBtnErrorVisibility);
      // Runs last because it looks up the views inflated above.
      this.setupSelectMediaButton(view);
   }

   /**
    * Same setup as the two-argument constructor, differing only in passing defStyle to super, so
    * both bodies must be changed together.
    */
   public MediaMessageControllerView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.mediaItems = new MediaItem[3];
      this.permanentMediaLayouts = new RelativeLayout[3];
      this.emptyViews = new View[3];
      this.errorViews = new View[3];
      this.progressViews = new View[3];
      this.clickEnabled = true;
      View view = android.view.View.inflate(this.getContext(), R.layout.view_media_message_controller, (ViewGroup)this);
      view.findViewById(R.id.imageBtn).setOnClickListener(this.wrapClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View it) {
            MediaMessageControllerView.Listener listener = MediaMessageControllerView.this.getListener();
            if (listener != null) {
               listener.onSourceSelected(CallSource.FROM_PHOTO);
            }

         }
      })));
      view.findViewById(R.id.cameraBtn).setOnClickListener(this.wrapClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View it) {
            MediaMessageControllerView.Listener listener = MediaMessageControllerView.this.getListener();
            if (listener != null) {
               listener.onSourceSelected(CallSource.FROM_CAMERA);
            }

         }
      })));
      view.findViewById(R.id.movieBtn).setOnClickListener(this.wrapClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View it) {
            if (CustomApplication.isMovieSendEnabled()) {
               MediaMessageControllerView.Listener listener = MediaMessageControllerView.this.getListener();
               if (listener != null) {
                  listener.onSourceSelected(CallSource.FROM_VIDEO);
               }
            } else {
               Toast.makeText(MediaMessageControllerView.this.getContext(), R.string.media_message_controller_movie_btn_error, Toast.LENGTH_LONG).show();
            }

         }
      })));
      view.findViewById(R.id.soundBtn).setOnClickListener(this.wrapClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View it) {
            if (CustomApplication.isSoundSendEnabled()) {
               MediaMessageControllerView.Listener listener = MediaMessageControllerView.this.getListener();
               if (listener != null) {
                  listener.onSourceSelected(CallSource.FROM_MICROPHONE);
               }
            } else {
               Toast.makeText(MediaMessageControllerView.this.getContext(), R.string.media_message_controller_sound_btn_error, Toast.LENGTH_LONG).show();
            }

         }
      })));
      view.findViewById(R.id.permanentHelpBtn).setOnClickListener(this.wrapClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View it) {
            MediaMessageControllerView.Listener listener = MediaMessageControllerView.this.getListener();
            if (listener != null) {
               listener.onHelpClick();
            }

         }
      })));

      for(int i = 0; i < 3; ++i) {
         View permanentMedia = view.findViewById(this.getIdByName("permanentMedia" + (i + 1)));
         if (permanentMedia instanceof RelativeLayout) {
            this.permanentMediaLayouts[i] = (RelativeLayout)permanentMedia;
         }

         this.emptyViews[i] = view.findViewById(this.getIdByName("emptyView" + (i + 1)));
         this.errorViews[i] = view.findViewById(this.getIdByName("errorView" + (i + 1)));
         this.progressViews[i] = view.findViewById(this.getIdByName("progress" + (i + 1)));
      }

      int movieBtnColorRes;
      int movieBtnErrorVisibility;
      if (!CustomApplication.isMovieSendEnabled()) {
         movieBtnColorRes = R.color.app_button_disable_color;
         movieBtnErrorVisibility = View.VISIBLE;
      } else {
         movieBtnColorRes = R.color.app_primary_color;
         movieBtnErrorVisibility = View.GONE;
      }

      int soundBtnErrorVisibility;
      int soundBtnColorRes;
      View movieBtnIcon = view.findViewById(R.id.movieBtnIcon);
      ((ImageView)movieBtnIcon).setImageTintList(ContextCompat.getColorStateList(this.getContext(), movieBtnColorRes));
      View movieBtnLabel = view.findViewById(R.id.movieBtnLabel);
      ((TextView)movieBtnLabel).setTextColor(ContextCompat.getColor(this.getContext(), movieBtnColorRes));
      View movieBtnErrorIcon = view.findViewById(R.id.movieBtnErrorIcon);
      movieBtnErrorIcon.setVisibility(movieBtnErrorVisibility);
      if (CustomApplication.isSoundSendEnabled()) {
         soundBtnColorRes = R.color.app_primary_color;
         soundBtnErrorVisibility = View.GONE;
      } else {
         soundBtnColorRes = R.color.app_button_disable_color;
         soundBtnErrorVisibility = View.VISIBLE;
      }

      View soundBtnIcon = view.findViewById(R.id.soundBtnIcon);
      ((ImageView)soundBtnIcon).setImageTintList(ContextCompat.getColorStateList(this.getContext(), soundBtnColorRes));
      View soundBtnLabel = view.findViewById(R.id.soundBtnLabel);
      ((TextView)soundBtnLabel).setTextColor(ContextCompat.getColor(this.getContext(), soundBtnColorRes));
      View soundBtnErrorIcon = view.findViewById(R.id.soundBtnErrorIcon);
      soundBtnErrorIcon.setVisibility(soundBtnErrorVisibility);
      this.setupSelectMediaButton(view);
   }

   /**
    * Callbacks call this at tap time rather than caching the listener, so one set after
    * construction still receives every tap.
    */
   public final MediaMessageControllerView.Listener getListener() {
      return this.listener;
   }

   public final void setListener(MediaMessageControllerView.Listener listener) {
      this.listener = listener;
   }

   /**
    * Shows each source button's point cost, formatted through common_star_num, and fixes the
    * buttons' aspect ratio. Every looked-up view must be a TextView or the cast throws.
    */
   private final void setupSelectMediaButton(View view) {
      TextView textView = (TextView)view.findViewById(R.id.imageConsumeNumTv);
      textView.setVisibility(View.VISIBLE);
      Context context = textView.getContext();
      Object[] formatArgs = new Object[]{MediaType.IMAGE_MESSAGE.getConsumePointNum()};
      textView.setText(context.getString(R.string.common_star_num, formatArgs));
      textView = (TextView)view.findViewById(R.id.imageConsumeNumTv);
      textView.setVisibility(View.VISIBLE);
      context = textView.getContext();
      formatArgs = new Object[]{MediaType.IMAGE_MESSAGE.getConsumePointNum()};
      textView.setText(context.getString(R.string.common_star_num, formatArgs));
      // The camera label shows the IMAGE_MESSAGE cost, the same value as the photo label.
      textView = (TextView)view.findViewById(R.id.cameraConsumeNumTv);
      textView.setVisibility(View.VISIBLE);
      context = textView.getContext();
      formatArgs = new Object[]{MediaType.IMAGE_MESSAGE.getConsumePointNum()};
      textView.setText(context.getString(R.string.common_star_num, formatArgs));
      textView = (TextView)view.findViewById(R.id.movieConsumeNumTv);
      textView.setVisibility(View.VISIBLE);
      context = textView.getContext();
      formatArgs = new Object[]{MediaType.MOVIE_MESSAGE.getConsumePointNum()};
      textView.setText(context.getString(R.string.common_star_num, formatArgs));
      textView = (TextView)view.findViewById(R.id.soundConsumeNumTv);
      textView.setVisibility(View.VISIBLE);
      context = textView.getContext();
      formatArgs = new Object[]{MediaType.SOUND_MESSAGE.getConsumePointNum()};
      textView.setText(context.getString(R.string.common_star_num, formatArgs));

      // Each button gets a 5:4 width-to-height ratio with the width derived from the height, so a
      // button 80 px tall becomes 100 px wide; buttons whose params are not ConstraintLayout
      // params keep their layout.
      View imageBtn = view.findViewById(R.id.imageBtn);
      ViewGroup.LayoutParams layoutParams = imageBtn.getLayoutParams();
      ConstraintLayout.LayoutParams constraintParams = layoutParams instanceof ConstraintLayout.LayoutParams ? (ConstraintLayout.LayoutParams)layoutParams : null;
      if (constraintParams != null) {
         constraintParams.dimensionRatio = "w,5:4";
      }

      View cameraBtn = view.findViewById(R.id.cameraBtn);
      layoutParams = cameraBtn.getLayoutParams();
      constraintParams = layoutParams instanceof ConstraintLayout.LayoutParams ? (ConstraintLayout.LayoutParams)layoutParams : null;
      if (constraintParams != null) {
         constraintParams.dimensionRatio = "w,5:4";
      }

      View movieBtn = view.findViewById(R.id.movieBtn);
      layoutParams = movieBtn.getLayoutParams();
      constraintParams = layoutParams instanceof ConstraintLayout.LayoutParams ? (ConstraintLayout.LayoutParams)layoutParams : null;
      if (constraintParams != null) {
         constraintParams.dimensionRatio = "w,5:4";
      }

      View soundBtn = view.findViewById(R.id.soundBtn);
      layoutParams = soundBtn.getLayoutParams();
      constraintParams = layoutParams instanceof ConstraintLayout.LayoutParams ? (ConstraintLayout.LayoutParams)layoutParams : null;
      if (constraintParams != null) {
         constraintParams.dimensionRatio = "w,5:4";
      }

   }

   // fetchEnabled false shows the progress views; fetchSucceeded false shows the retryable error views.
   public final void setPermanentMedia(boolean fetchEnabled, boolean fetchSucceeded, MediaItem item1, MediaItem item2, MediaItem item3) {
      // The items are stored before the loop so that thumbnail taps index the new set.
      MediaItem[] items = this.mediaItems;
      items[0] = item1;
      items[1] = item2;
      items[2] = item3;

      // Each slot is first fully hidden and cleared, then at most one of thumbnail, empty, error
      // or progress is made visible, so no state from a previous call survives.
      for(int i = 0; i < 3; ++i) {
         MediaItem item = this.mediaItems[i];
         RelativeLayout layout = this.permanentMediaLayouts[i];
         if (layout != null) {
            // Removing the old thumbnail stops repeated calls from stacking thumbnails in the
            // slot.
            layout.removeAllViews();
         }

         layout = this.permanentMediaLayouts[i];
         if (layout != null) {
            layout.setVisibility(View.GONE);
         }

         View slotView = this.emptyViews[i];
         if (slotView != null) {
            slotView.setVisibility(View.GONE);
         }

         slotView = this.errorViews[i];
         if (slotView != null) {
            slotView.setVisibility(View.GONE);
         }

         slotView = this.progressViews[i];
         if (slotView != null) {
            slotView.setVisibility(View.GONE);
         }

         // With both flags true and items (image, null, an item of type UNKNOWN), slot 0 shows a
         // thumbnail and slots 1 and 2 show their empty views; with fetchSucceeded false, all
         // three show errors regardless of the items.
         if (fetchEnabled) {
            if (fetchSucceeded) {
               // A null item and an item of UNKNOWN type are treated alike and both show the empty
               // view.
               if (item != null && item.getType() != MediaType.UNKNOWN) {
                  // The loop index is copied into a final local so that the anonymous listener can
                  // capture it.
                  final int index = i;
                  MediaMessageThumbnailView.Companion thumbnailCompanion = MediaMessageThumbnailView.Companion;
                  Context context = this.getContext();
                  // The URL, type and duration come from the item; the remaining arguments are
                  // fixed for the permanent-slot style. The tap goes through the shared debounce.
                  MediaMessageThumbnailView thumbnailView = MediaMessageThumbnailView.Companion.createThumbnail(context, item.getThumbUrl(), item.getType(), item.getDuration(), false, MediaMessageThumbnailView.ThumbnailType.PERMANENT, false, false, null, this.wrapClickListener((View.OnClickListener)(new View.OnClickListener() {
                     public final void onClick(View it) {
                        MediaMessageControllerView.Listener listener = MediaMessageControllerView.this.getListener();
                        if (listener != null) {
                           // This reads the array at tap time, not the item captured when the
                           // thumbnail was built.
                           listener.onMediaItemClick(MediaMessageControllerView.this.mediaItems[index]);
                        }

                     }
                  })));
                  // The thumbnail fills its slot in both directions.
                  thumbnailView.setRootLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                  thumbnailView.setThumbnailLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, null, null, null, null);
                  layout = this.permanentMediaLayouts[i];
                  if (layout != null) {
                     // The arguments -1, -1 are MATCH_PARENT for both width and height within the
                     // slot.
                     layout.addView((View)thumbnailView, new android.widget.RelativeLayout.LayoutParams(-1, -1));
                  }

                  layout = this.permanentMediaLayouts[i];
                  if (layout != null) {
                     layout.setVisibility(View.VISIBLE);
                  }
               } else {
                  slotView = emptyViews[i];
                  if (slotView != null) {
                     slotView.setVisibility(View.VISIBLE);
                  }
               }
            } else {
               slotView = errorViews[i];
               if (slotView != null) {
                  slotView.setVisibility(View.VISIBLE);
               }

               // The listener is set again on each call, replacing any earlier one on the same
               // error view.
               slotView = errorViews[i];
               if (slotView != null) {
                  // Tapping the error view resets all slots to loading and asks the listener to retry.
                  slotView.setOnClickListener(this.wrapClickListener((View.OnClickListener)(new View.OnClickListener() {
                     public final void onClick(View it) {
                        // Passing fetchEnabled false nulls the stored items and puts all three
                        // slots into progress before onRetry runs; they stay there until
                        // setPermanentMedia is called again.
                        MediaMessageControllerView.this.setPermanentMedia(false, false, null, null, null);
                        MediaMessageControllerView.Listener listener = MediaMessageControllerView.this.getListener();
                        if (listener != null) {
                           listener.onRetry();
                        }

                     }
                  })));
               }
            }
         } else {
            // Loading wins over the other flag and over the items: fetchSucceeded is not read in
            // this branch.
            View progressView = progressViews[i];
            if (progressView != null) {
               progressView.setVisibility(View.VISIBLE);
            }
         }
      }

   }

   static {
      // Creates a Companion instance that is never stored.
      new MediaMessageControllerView.Companion();
   }

   /**
    * Every method is called on the thread that delivered the tap, and only when a listener is set
    * and the shared debounce flag allows the tap.
    */
   public interface Listener {
      /**
       * Receives FROM_PHOTO, FROM_CAMERA, FROM_VIDEO or FROM_MICROPHONE; the last two arrive only
       * while the matching CustomApplication flag is on at tap time.
       */
      void onSourceSelected(CallSource source);

      /**
       * Called after an error view is tapped, once all slots have already been reset to loading.
       */
      void onRetry();

      void onHelpClick();

      /**
       * Receives the item stored for the tapped slot; it was non-null and not UNKNOWN when the
       * thumbnail was built.
       */
      void onMediaItemClick(MediaItem item);
   }

   public static final class Companion {
      /**
       * A private constructor, so only the enclosing class can create an instance.
       */
      private Companion() {
      }
   }
}
