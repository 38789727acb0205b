/*
 * Holds one tour card of a RecyclerView list and toggles it between a narrow summary and a
 * full-width detail view. The constructor binds the views and sizes the card from the screen
 * height, and fillLayout copies the assigned gallery into the views. onItemClick flips the shown
 * flag and runs expandAnimation or collapseAnimation, which share the screen position and width
 * that the expand step captures. Taps are gated by MainActivity's enabled flag, which each
 * animation switches back on after twice animationTime. openTourClick, usable on the expanded
 * card, opens, downloads or sells the tour depending on download state, purchase, tickets and
 * Wi-Fi.
 */
package com.calrotro.airpanopanorama.ui.wheretogo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.calrotro.airpanopanorama.MainActivity;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.BaseActivity;
import com.calrotro.airpanopanorama.base.event.ChangeGalleryBackgroundEvent;
import com.calrotro.airpanopanorama.base.event.GalleryItemSelected;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.GalleryItem;
import com.calrotro.airpanopanorama.model.PanoramaInfo;
import com.calrotro.airpanopanorama.model.User;
import com.calrotro.airpanopanorama.ui.panorama.PanoramaActivity;
import com.calrotro.airpanopanorama.ui.ticket.TicketsFragment;
import com.calrotro.airpanopanorama.utils.AnalyticsHelper;
import com.calrotro.airpanopanorama.utils.SettingsUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

import lombok.Data;

/**
 * Viewholder for adapter items
 */

@Data
public class ListItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Duration in milliseconds of each card animation. The input lock is released after twice this
     * value, 800 ms.
     */
    public static final long animationTime = 400;
    private final Activity context;
    private final RecyclerListAdapter adapter;
    /**
     * Pixel width the left spacer reaches when the card is fully expanded; it shrinks back to zero
     * on collapse.
     */
    private final int leftBlockWidth;
    /**
     * Tour shown by this card. It must be assigned before fillLayout or any click handler runs,
     * since all of them read it without a null check.
     */
    public GalleryItem gallery;
    @InjectView(R.id.tour_info_description_block)
    protected LinearLayout fullDescriptionBlock;
    @InjectView(R.id.tour_info_description)
    protected TextView fullTourDescription;
    @InjectView(R.id.tour_info_preview_image)
    protected RoundedImageView shortInfoImagePreview;
    @InjectView(R.id.tour_info_from_to_block)
    protected LinearLayout fullFromToBlock;
    @InjectView(R.id.tour_info_from)
    protected TextView fullFromValue;
    @InjectView(R.id.tour_info_to)
    protected TextView fullToValue;
    @InjectView(R.id.tour_info_num_of_panoramas)
    protected TextView fullNumOfPanoramas;
    @InjectView(R.id.tour_info_user_one_ticket_block)
    protected LinearLayout fullOneTicketBlock;
    @InjectView(R.id.tour_open_tour_btn)
    protected Button fullOpenTourBtn;

    @InjectView(R.id.tour_info_short_info_block)
    protected LinearLayout shortInfoBlock;
    @InjectView(R.id.short_block_background)
    protected View blockBackground;

    @InjectView(R.id.tour_info_short_info_location_block)
    protected LinearLayout shortLocationBlock;
    @InjectView(R.id.tour_info_title)
    protected TextView shortTitle;
    @InjectView(R.id.tour_info_location)
    protected TextView shortLocation;
    @InjectView(R.id.gallery_item_layout)
    protected RelativeLayout block;
    @InjectView(R.id.tour_info_left_blank_block)
    protected Space leftBlock;
    @InjectView(R.id.tour_info_preview_image_background)
    protected View imageBackground;
    @InjectView(R.id.gallery_item_tour_watched)
    protected ImageView tourWatched;
    @InjectView(R.id.gallery_item_tour_new)
    protected ImageView tourNew;
    private int currentPosition;
    private int location[];
    /**
     * Host list whose left margin and scroll offset the animations change. setList must be called
     * before the first click.
     */
    private RecyclerView list;

    /**
     * False while collapsed and true while expanded. It is flipped at the end of each accepted
     * onItemClick.
     */
    private boolean shown;

    /**
     * Screen position of the card captured by expandAnimation. collapseAnimation reads it to undo
     * the same shift, so a collapse depends on a prior expand.
     */
    private int[] collapsedLocation;

    /**
     * Natural width of the collapsed card, measured on expand and restored on collapse.
     */
    private int collapseWidth;

    public void setCardHeight(int cardHeight) {
        this.cardHeight = cardHeight;
    }

    /**
     * Usable card height in pixels, computed in the constructor and replaceable through
     * setCardHeight.
     */
    int cardHeight;

    /**
     * Converts density-independent units to pixels, rounding to nearest by adding 0.5 before
     * truncation. For 19.5 at density 2.0, 39.0 + 0.5 truncates to 39.
     */
    int dpToPixels(float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Binds the views, then fixes the summary block's width from the display. With a 1920 px tall
     * screen, a 100 px top margin and density 2.0, cardHeight is 1920 - 100 - 39 = 1781, and the
     * width is 1781 / 1.6 truncated to 1113.
     */
    public ListItemViewHolder(View v, final Activity context, final RecyclerListAdapter adapter) {
        super(v);
        // Injection must come first because shortInfoBlock and shortLocation are used below.
        ButterKnife.inject(this, v);

        location = new int[2];
        this.context = context;
        this.adapter = adapter;

        this.leftBlockWidth = context.getResources().getDimensionPixelSize(R.dimen.tour_info_left_block_width);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int height = size.y;
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) shortInfoBlock.getLayoutParams();

        cardHeight = height - (int) context.getResources().getDimension(R.dimen.gallery_item_top_margin) - dpToPixels(19.5f);
        int newWidth = (int) (cardHeight / 1.6);

        layout.width = newWidth;
        shortInfoBlock.setLayoutParams(layout);

        // The location text may take at most 80 percent of the block width, for example 890 px for
        // a 1113 px block.
        int newMaxWidth = (int)(newWidth * 0.8f);
        shortLocation.setMaxWidth(newMaxWidth);

    }

    /**
     * Reached only while the button is enabled, which onItemClick turns on for expand and off for
     * collapse. A downloaded tour opens directly. Otherwise, a user with no ticket, no unlimited
     * flag and no purchase is sent to the tickets screen, and everyone else goes through the
     * download path.
     */
    @OnClick(R.id.tour_open_tour_btn)
    protected void openTourClick() {
        if (gallery.isDownloaded(context)) {
            AnalyticsHelper.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Tour")
                    .setAction("open_tour")
                    .build());

            openPanoramaView();

        } else {
            if (!isAbleToBuy() && !gallery.isBought()) {
                TicketsFragment fragment = new TicketsFragment();

                ((BaseActivity) context).setFragment(fragment, true);
            } else {

                // On Wi-Fi the download starts at once. On any other connection the user first
                // confirms a dialog that quotes an estimated size.
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (mWifi.isConnected()) {
                    startDownload();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle(R.string.warning);

                    int panoramasCount = 0;
                    int panoramasVideoCount = 0;
                    // Panoramas with a video are counted apart from still ones because each kind
                    // adds a different amount to the estimate.
                    for (PanoramaInfo panorama : gallery.getPanoramas()) {
                        if (panorama.getVideo() != null) {
                            panoramasVideoCount++;
                        } else {
                            panoramasCount++;
                        }
                    }

                    // The estimate is stills times 1.8 plus videos times 100, truncated to a long.
                    // For example, 5 stills and 1 video give 9 + 100 = 109.
                    Long tourSize = Double.valueOf(panoramasCount * 1.8 + panoramasVideoCount * 100).longValue();
                    String message = String.format(context.getString(R.string.wifi_message_with_size), tourSize);
                    builder.setMessage(message);
                    builder.setCancelable(true);
                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // Only the positive button leads to startDownload; cancel or dismiss leaves
                    // the card as it is.
                    builder.setPositiveButton(R.string.download_tour,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startDownload();
                                }
                            });
                    builder.create().show();

                }
            }
        }
    }

    /**
     * Logs the download event and pushes a DownloadTourFragment, which receives the whole gallery
     * object serialized into its arguments bundle.
     */
    void startDownload() {
        AnalyticsHelper.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Tour")
                .setAction("download_tour")
                .build());

        DownloadTourFragment downloadFragment = new DownloadTourFragment();

        Bundle args = new Bundle();

        args.putSerializable(SettingsUtils.DATA_GALLERY_ITEM, gallery);
        downloadFragment.setArguments(args);

        ((BaseActivity) context).setFragment(downloadFragment, true);
    }

    /**
     * Passes only the gallery id as an extra, not the gallery object itself.
     */
    private void openPanoramaView() {
        Intent i = new Intent(context, PanoramaActivity.class);

        i.putExtra(SettingsUtils.DATA_GALLERY_ITEM_ID, gallery.getId());

        context.startActivity(i);

    }

    /**
     * True when the stored user has at least one ticket or an unlimited flag equal to 1. A missing
     * user, or a SQLException, which is only printed, yields false.
     */
    private boolean isAbleToBuy() {
        User user = null;

        try {
            user = DatabaseHelper.getInstance(context).getUser();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return (user != null && (user.getTicket() > 0 || user.getUnlimited() == 1));
    }

    /**
     * Ignored while MainActivity reports input disabled, so taps during an animation cannot start
     * a second one. An accepted tap disables input until the Handler posted by the animation
     * method re-enables it 800 ms later.
     */
    @OnClick({R.id.ripple_tour_image, R.id.ripple_tour_info, R.id.gallery_item_layout})
    public void onItemClick() {

        if (((MainActivity) context).isEnabled()) {
            ((MainActivity) context).enable(false);

            // Opening the card marks the gallery opened and saves it through the tours DAO. A
            // database error is printed, and the toggle goes ahead anyway.
            gallery.setOpened(true);

            try {
                DatabaseHelper.getInstance(context).getToursDao().update(gallery);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            GalleryItemSelected event = new GalleryItemSelected();
            event.setHolder(this);

            ChangeGalleryBackgroundEvent changeGalleryBackgroundEvent = new ChangeGalleryBackgroundEvent();

            // Both events carry the state before the toggle: show is true when expanding, and
            // close, set below, is true when collapsing.
            changeGalleryBackgroundEvent.setShow(!shown);
            changeGalleryBackgroundEvent.setGallery(gallery);
            EventBus.getDefault().post(changeGalleryBackgroundEvent);

            if (!shown) {
                // The open-tour button is usable only while the card is expanded.
                fullOpenTourBtn.setEnabled(true);
                expandAnimation();
            } else {
                fullOpenTourBtn.setEnabled(false);
                collapseAnimation();
            }

            event.setClose(shown);
            EventBus.getDefault().post(event);
            // Runs after the animation has started. On expand, the animation's end listener later
            // hides the badges that fillLayout shows here.
            fillLayout();

            // Flipped last, so the branches above and both events see the old value.
            shown = !shown;
        }
    }

    /**
     * Grows the card to full screen width while shifting the list so the card lands at the left
     * edge. It also fades in the detail blocks and fades out the location line. The card's natural
     * width and screen position are saved first for the later collapse.
     */
    private void expandAnimation() {

        AnalyticsHelper.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Tour")
                .setAction("open_card")
                .build());

        Log.d("CARD", "expand " + gallery.getTitle());

        // Measures with an unspecified width and the current exact height to get the card's
        // natural width, which is stored in collapseWidth.
        block.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(block.getHeight(), View.MeasureSpec.EXACTLY));
        collapsedLocation = new int[2];
        block.getLocationOnScreen(collapsedLocation);

        collapseWidth = block.getMeasuredWidth();

        // A card cut off at the left edge is brought into view by scrolling instead of by a margin
        // shift.
        if (collapsedLocation[0] < 0) {
            list.smoothScrollToPosition(currentPosition);
        }

        final int screenWidth = block.getContext().getResources()
                .getDisplayMetrics().widthPixels;

        // Width to add so the card ends at screen width. On a 1080 px screen a 600 px card grows
        // by 480, reaching 840 at the halfway point.
        final int width = screenWidth - block.getMeasuredWidth();
        final int startBlockWidth = block.getMeasuredWidth();

        Animation anim1 = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // For a card starting right of x 0, the list's left margin is set to minus x times
                // progress. At x = 200, halfway gives -100 and the end gives -200, which places
                // the card at x 0.
                if (collapsedLocation[0] > 0) {
                    RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) list.getLayoutParams();
                    listParams.setMargins((int) (-1 * (collapsedLocation[0] * interpolatedTime)), listParams.topMargin, listParams.rightMargin, listParams.bottomMargin);

                    list.setLayoutParams(listParams);
                    list.requestLayout();
                }

                block.getLayoutParams().width = (int) (startBlockWidth + width * interpolatedTime);

                block.requestLayout();

                // The left spacer widens from 0 to leftBlockWidth in step with the card.
                leftBlock.getLayoutParams().width = (int) (leftBlockWidth * interpolatedTime);
                leftBlock.requestLayout();

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        anim1.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the smooth scroll started above, the list jumps to the card's position
                // once the growth has finished.
                if (collapsedLocation[0] < 0) {
                    list.scrollToPosition(currentPosition);
                }

                // The fade-out only keeps the location block transparent, so it is also set to
                // GONE here, and both badges are hidden once the card is wide.
                shortLocationBlock.setVisibility(View.GONE);
                tourWatched.setVisibility(View.INVISIBLE);
                tourNew.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        anim1.setDuration(animationTime);
        // The fill settings keep the last animated frame after the run ends.
        anim1.setFillAfter(true);
        anim1.setFillEnabled(true);
        block.startAnimation(anim1);

        // One fade-in instance is shared by the from-to block and the ticket block, so the two
        // fade together.
        Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        anim.setDuration(animationTime);

        fullFromToBlock.setVisibility(View.VISIBLE);
        if (fullFromToBlock.getBackground() instanceof GradientDrawable) {
            fullFromToBlock.setBackground(SettingsUtils.createColorDrawable(fullFromToBlock, true, gallery.getTextBackgroundColor()));
        }

        // Keeps the RGB of the gallery color and forces the alpha to 0xCC. For example, 0xFF336699
        // becomes 0xCC336699, about 80 percent opaque.
        int color = ((gallery.getTextBackgroundColor() & 0x00FFFFFF) | 0xCC000000);
        fullFromToBlock.setBackground(new ColorDrawable(color));

        if (imageBackground.getBackground() instanceof GradientDrawable) {
            imageBackground.setBackground(SettingsUtils.createColorDrawable(imageBackground, false, gallery.getTextBackgroundColor()));
        }

        fullFromToBlock.startAnimation(anim);

        fullOneTicketBlock.setVisibility(View.VISIBLE);
        fullOneTicketBlock.startAnimation(anim);

        fullDescriptionBlock.setVisibility(View.VISIBLE);

        // The description slides in after a 200 ms offset, so it finishes 600 ms after the tap.
        anim = AnimationUtils.loadAnimation(context, R.anim.full_description_translate);

        anim.setDuration(animationTime);
        anim.setStartOffset(animationTime / 2);
        fullDescriptionBlock.startAnimation(anim);

        anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);

        shortLocationBlock.startAnimation(anim);

        // Input is re-enabled after 800 ms, after the 600 ms description slide has ended.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        ((MainActivity) context).enable(true);
                    }
                },
                animationTime * 2);
    }

    /**
     * Reverses expandAnimation using the collapsedLocation and collapseWidth it saved. The card
     * shrinks back to its natural width and the list returns to its earlier offset. The detail
     * blocks fade out and the location line fades back in.
     */
    private void collapseAnimation() {
        AnalyticsHelper.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Tour")
                .setAction("close_card")
                .build());

        Log.d("CARD", "collapse " + gallery.getTitle());
        final int screenWidth = block.getContext().getResources()
                .getDisplayMetrics().widthPixels;

        // Left margin set by the expand shift, zero or negative, used as the starting value when
        // restoring it.
        int leftPadding = ((RelativeLayout.LayoutParams) list.getLayoutParams()).leftMargin;

        Animation anim = new Animation() {

            // Progress at the previous frame, so the scrolling step applies only the change since
            // then.
            float lastInterpolatedTime = 0;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // A card that was cut off is returned by scrolling the list in steps. With x =
                // -120, a frame moving progress from 0 to 0.5 scrolls by 60, and the steps total
                // 120 over the run.
                if (collapsedLocation[0] < 0) {
                    int dx = (int) (collapsedLocation[0] * (interpolatedTime - lastInterpolatedTime));
                    list.scrollBy(dx * -1, 0);
                } else {
                    // Otherwise the margin moves from leftPadding toward zero. With x = 200 and
                    // leftPadding -200, halfway gives -100 and the end gives 0.
                    float marginL = leftPadding + 1 * (collapsedLocation[0] * interpolatedTime);

                    RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) list.getLayoutParams();
                    listParams.setMargins((int) marginL, listParams.topMargin, listParams.rightMargin, listParams.bottomMargin);

                    list.setLayoutParams(listParams);
                    list.requestLayout();

                }

                lastInterpolatedTime = interpolatedTime;

                // Width moves from screen width back to collapseWidth. For example, going from
                // 1080 to 600 passes 840 at the halfway point.
                block.getLayoutParams().width = (int) (screenWidth - (screenWidth - collapseWidth) * interpolatedTime);

                block.requestLayout();

                leftBlock.getLayoutParams().width = (int) (leftBlockWidth - leftBlockWidth * interpolatedTime);
                leftBlock.requestLayout();

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        anim.setDuration(animationTime);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);

        block.startAnimation(anim);

        // The detail blocks fade out together. Only this listener's end callback removes them from
        // layout and restores the badges.
        anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

        anim.setFillEnabled(true);
        anim.setFillAfter(true);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fullFromToBlock.setVisibility(View.GONE);
                fullOneTicketBlock.setVisibility(View.GONE);
                fullDescriptionBlock.setVisibility(View.GONE);

                // Bought tours show the watched badge. Other tours show the new badge only when
                // the gallery is flagged as new.
                if (gallery.isBought()) {
                    tourNew.setVisibility(View.INVISIBLE);
                    if (gallery.isBought() || "".equals("KAMCHATKA")) {
                        tourWatched.setVisibility(View.VISIBLE);
                    } else {
                        tourWatched.setVisibility(View.INVISIBLE);
                    }
                } else {
                    tourWatched.setVisibility(View.INVISIBLE);
                    if (!gallery.isNewGallery()) {
                        tourNew.setVisibility(View.INVISIBLE);
                    } else {
                        tourNew.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        anim.setDuration(animationTime);

        fullFromToBlock.startAnimation(anim);
        fullOneTicketBlock.startAnimation(anim);

        // The description slides out in 200 ms, half the duration of the other animations.
        anim = AnimationUtils.loadAnimation(context, R.anim.full_description_translate_out);

        anim.setDuration(animationTime / 2);

        fullDescriptionBlock.startAnimation(anim);

        // The location block must be visible again before its fade-in starts, since the expand
        // step set it to GONE.
        shortLocationBlock.setVisibility(View.VISIBLE);

        anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);

        shortLocationBlock.startAnimation(anim);

        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        ((MainActivity) context).enable(true);
                    }
                },
                animationTime * 2);

    }

    public void setList(RecyclerView list) {
        this.list = list;
    }

    /**
     * Copies gallery data into every view of both the summary and the detail parts, whatever the
     * current state. gallery must be non-null.
     */
    public void fillLayout() {

        shortTitle.setText(gallery.getTitle());
        shortLocation.setText(gallery.getLocation());
        
        if (fullFromToBlock.getBackground() instanceof GradientDrawable) {
            fullFromToBlock.setBackground(SettingsUtils.createColorDrawable(fullFromToBlock, true, gallery.getTextBackgroundColor()));
        }

        // The image background is reset to a fixed drawable here, while expandAnimation may
        // replace it with a colored one.
        imageBackground.setBackgroundResource(R.drawable.transparent_button_xml);

        // Picasso shows the gallery's text background color as a placeholder until the small image
        // loads.
        RequestCreator requestCreator = Picasso.with(context)
                .load(gallery.getSmallImageUrl(context));
        requestCreator.placeholder(new ColorDrawable(gallery.getTextBackgroundColor()));

        requestCreator.into(shortInfoImagePreview);


        fullTourDescription.setText(gallery.getDescription());
        // The scrolling movement method lets a long description scroll inside its TextView.
        fullTourDescription.setMovementMethod(new ScrollingMovementMethod());

        blockBackground.setBackground(SettingsUtils.createColorDrawable(blockBackground, false, gallery.getTextBackgroundColor()));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The origin shown is the location string saved in default preferences, or empty if none
        // was stored.
        String from = prefs.getString(SettingsUtils.PREF_LOCATION_STRING, "");
        fullFromValue.setText(from);

        fullToValue.setText(gallery.getLocation());

        Collection<PanoramaInfo> panoramas = gallery.getPanoramas();
        // The count text is the panorama total, followed once by the plus_video label if any
        // panorama has a video; the loop stops at the first video it finds.
        String panoramasCount = "" + panoramas.size();
        for (PanoramaInfo info : panoramas) {
            if (info.getVideo() != null) {
                panoramasCount += " " + context.getString(R.string.plus_video);
                break;
            }
        }
        fullNumOfPanoramas.setText(panoramasCount);

        blockBackground.setBackground(SettingsUtils.createColorDrawable(blockBackground, false, gallery.getTextBackgroundColor()));
        blockBackground.requestLayout();

        // Sets the button label: open_tour when bought, otherwise user_one_ticket if the user has
        // a ticket or the unlimited flag, else buy_tickets. This matches the purchase checks in
        // openTourClick.
        if (gallery.isBought()) {
            tourNew.setVisibility(View.INVISIBLE);
            if (gallery.isBought() || "".equals("KAMCHATKA")) {
                tourWatched.setVisibility(View.VISIBLE);
            } else {
                tourWatched.setVisibility(View.INVISIBLE);
            }

            fullOpenTourBtn.setText(R.string.open_tour);
        } else {
            tourWatched.setVisibility(View.INVISIBLE);

            if (isAbleToBuy()) {
                fullOpenTourBtn.setText(R.string.user_one_ticket);
            } else {
                fullOpenTourBtn.setText(R.string.buy_tickets);
            }

            if (!gallery.isNewGallery()) {
                tourNew.setVisibility(View.INVISIBLE);
            } else {
                tourNew.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public String toString() {
        return "ListItemViewHolder(" +
                "context=" + context +
                ", adapter=" + adapter +
                ", leftBlockWidth=" + leftBlockWidth +
                ", gallery=" + gallery +
                ", fullDescriptionBlock=" + fullDescriptionBlock +
                ", fullTourDescription=" + fullTourDescription +
                ", shortInfoImagePreview=" + shortInfoImagePreview +
                ", fullFromToBlock=" + fullFromToBlock +
                ", fullFromValue=" + fullFromValue +
                ", fullToValue=" + fullToValue +
                ", fullNumOfPanoramas=" + fullNumOfPanoramas +
                ", fullOneTicketBlock=" + fullOneTicketBlock +
                ", fullOpenTourBtn=" + fullOpenTourBtn +
                ", shortInfoBlock=" + shortInfoBlock +
                ", blockBackground=" + blockBackground +
                ", shortLocationBlock=" + shortLocationBlock +
                ", shortTitle=" + shortTitle +
                ", shortLocation=" + shortLocation +
                ", block=" + block +
                ", leftBlock=" + leftBlock +
                ", imageBackground=" + imageBackground +
                ", tourWatched=" + tourWatched +
                ", tourNew=" + tourNew +
                ", currentPosition=" + currentPosition +
                ", location=" + Arrays.toString(location) +
                ", list=" + list +
                ", shown=" + shown +
                ", collapsedLocation=" + Arrays.toString(collapsedLocation) +
                ", collapseWidth=" + collapseWidth +
                ", cardHeight=" + cardHeight +
                ")";
    }
}
