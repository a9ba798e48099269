/*
 * Shows one picture post full screen. The image is loaded from a URL built from a saved prefix and
 * the post's objectId, and the author name, rating and bottom action buttons sit around it. The
 * post and two flags reach the fragment only through create's arguments and are read back in
 * onCreate, so every later step depends on that factory. Public methods such as show, shareImage,
 * saveImage and ImportantSet all act on the same postListNews and imageUrl. Clicks on the views go
 * through onClick. The local database is opened and closed around each lookup or write, and the
 * image is dropped from the memory cache on destroy.
 */
package com.dalvevio.LovePics.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevio.LovePics.FullscreeanImage;
import com.dalvevio.LovePics.HomeActivity;
import com.dalvevio.LovePics.ParseFacebookHelper;
import com.dalvevio.LovePics.PagerAdapter.PostListNews;
import com.dalvevio.LovePics.R;
import com.dalvevio.LovePics.database2.AppState;
import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.utils.Logger;
import com.dalvevio.LovePics.utils.ParseErrors;
import com.dalvevio.LovePics.utils.RatingDialogFragment;
import com.dalvevio.LovePics.utils.ReportDialogFragment;
import com.dalvevio.LovePics.utils.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class MessageViewFragment extends Fragment implements View.OnClickListener,
        Animation.AnimationListener {
    private LinearLayout buttonsLayout;
    /**
     * When false, the bottom buttons start hidden.
     */
    private boolean showContent;
    private PostListNews postListNews;
    private String imageUrl;
    /**
     * Read from the arguments and cleared once the enter transition has been started.
     */
    private boolean transition;
    private ProgressBar progressBar;
    /**
     * Weak handle used by the image loader callbacks, so they do not keep the progress bar alive
     * after the view is gone.
     */
    private WeakReference<ProgressBar> progressBarRef;
    /**
     * Set in onAttach; stays null if the host is not an Activity.
     */
    private FullscreeanImage fullscreenHost;
    private TextView authorView;
    private TouchImageView imageView;

    public static MessageViewFragment create(PostListNews news, boolean showContent, boolean transition) {
        // The arguments bundle keeps the post and flags across fragment re-creation. The keys,
        // including the spelling "transation", must match the ones read in onCreate.
        MessageViewFragment f = new MessageViewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("postListNews", news);
        bundle.putBoolean("showContent", showContent);
        bundle.putBoolean("transation", transition);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postListNews = getArguments().getParcelable("postListNews");
        showContent = getArguments().getBoolean("showContent");
        transition = getArguments().getBoolean("transation");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.msage_veiw, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.e("MsageVeiw","onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        authorView = (TextView) view.findViewById(R.id.authere);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarMsageView);
        progressBarRef = new WeakReference<ProgressBar>(progressBar);
        imageView = (TouchImageView) view.findViewById(R.id.LovePic);
        // Taps on the picture reach onClick and are then passed to the host through
        // notifyImageClick.
        imageView.setOnClickListener(this);
        buttonsLayout = (LinearLayout) view.findViewById(R.id.btombutnes);
        // showContent only sets the starting state; show can make the buttons visible later.
        if (!showContent) {
            buttonsLayout.setVisibility(View.GONE);
        }
        LinearLayout ratingLayout = ((LinearLayout) view.findViewById(R.id.rateinLayou));
        ratingLayout.setOnClickListener(this);
        view.findViewById(R.id.reporting).setOnClickListener(this);
        boolean isAdmin = false;
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            // Without a logged-in user, isAdmin stays false.
            isAdmin = user.getBoolean("Admin");
        }
        // The post counts as rated when its objectId is already stored in the local database.
        boolean rated = DatabaseUtils.IsobjectExist(
                AppState.getInstance().openDatabase(), postListNews.objectId);
        // Ratings are shown once the post exists locally; only admins may rate again
        if (rated || isAdmin) {
            showRatings(view);
            if (!isAdmin) {
                ratingLayout.setOnClickListener(null);
            }
        }
        // Each database open in this class is followed by a close right after its single call.
        AppState.getInstance().closeDatabase();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences
                (getActivity());
        // The prefix comes from the default shared preferences under "url", with a built-in
        // fallback. The objectId is appended directly, so the prefix must end with its own
        // separator: for objectId "abc" the URL is the prefix followed by "abc".
        imageUrl = prefs.getString("url", "http://images.example/imagefile/");
        imageUrl = imageUrl + postListNews.objectId;

        // A bitmap still in the memory cache is shown at once and the progress bar is hidden,
        // skipping the loader and its listener.
        Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(imageUrl);
        if (bitmap != null) {
            progressBar.setVisibility(View.GONE);
            imageView.setImageBitmap(bitmap);
        } else {
            // On a cache miss the image is cached both in memory and on disk. The disk copy is
            // what saveImage later copies, and oops_logo stands in for a failed load or an empty
            // URI.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.oops_logo)
                    .showImageForEmptyUri(R.drawable.oops_logo)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            // The listener callbacks only show or hide the progress bar, through the weak
            // reference.
            ImageLoader.getInstance().displayImage(imageUrl, imageView, options,
                    new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            setProgressVisibility(View.VISIBLE, progressBarRef);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            setProgressVisibility(View.GONE, progressBarRef);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap
                                loadedImage) {
                            setProgressVisibility(View.GONE, progressBarRef);
                        }
                    });
        }

        if (transition) {
            // Cleared so that later calls on this instance do not start the transition again.
            transition = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // These transition names must match the shared views of the calling screen for the
                // shared-element animation to pair them.
                imageView.setTransitionName(getString(R.string.transition_album_cover));
                progressBar.setTransitionName(getString(R.string.transition_progressBar));
            }
            // Lets the activity's postponed enter transition run now that the image view has its
            // transition name.
            getActivity().supportStartPostponedEnterTransition();
        }
        // A null author or the value "U" shows "Unknown User" in white with no click listener, so
        // tapping it cannot return to the home screen.
        if (postListNews.author != null && !"U".equals(postListNews.author)) {
            authorView.setText(postListNews.author);
            authorView.setOnClickListener(this);
        } else {
            authorView.setText("Unknown User");
            authorView.setTextColor(ContextCompat.getColor
                    (getActivity(), android.R.color.white));
        }
    }

    /**
     * Does nothing once the bar has been collected, for example when a load finishes after the
     * view was destroyed.
     */
    private void setProgressVisibility(int visibility, WeakReference<ProgressBar> progressBarRef) {
        ProgressBar progressBar = progressBarRef.get();
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    /**
     * Shows the bottom buttons with the in animation, or starts the out animation.
     */
    public void show(boolean show, Animation animateIn, Animation animateOut) {
        if (show) {
            // The layout is made visible before the in animation starts, so the animation can be
            // seen.
            buttonsLayout.setVisibility(View.VISIBLE);
            buttonsLayout.startAnimation(animateIn);
        } else {
            // This fragment listens to the out animation; onAnimationEnd then sets the layout gone.
            animateOut.setAnimationListener(this);
            buttonsLayout.startAnimation(animateOut);
        }

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The layout is hidden only after the out animation ends, so the buttons stay visible
        // while it plays. clearAnimation detaches the finished animation from the layout.
        buttonsLayout.setVisibility(View.GONE);
        buttonsLayout.clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public void shareImage() {
        // Shares a copy made by saveImage(false), which shows no success toast.
        File file = saveImage(false);
        if (file != null && file.exists()) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            // From Jelly Bean on, the file goes out through a FileProvider content Uri instead of
            // a raw file Uri. The authority string must match the provider declared for the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                        "com.dalvevio.LovePics.provider", file));
            } else {
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            startActivity(share);
        } else {
            // A visible progress bar means the image is still loading. In that case
            // saveImage(false) shows no toast, so this is the only message. When the bar is gone,
            // failures are left to saveImage's own messages.
            if (progressBar.getVisibility() != View.GONE) {
                showShareUnavailable();
            }
        }
    }

    /**
     * Copies the cached image to Pictures/LovePic and returns the copy, or null when it
     * could not be saved.
     */
    public synchronized File saveImage(boolean saveToGallery) {
        // synchronized keeps two calls on this fragment from writing the same file at once. Saving
        // needs mounted external storage; otherwise the MEDIA_MOUNTED string is shown and null is
        // returned.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File dir = new File(parent, "/LovePic/");
            InputStream in = null;
            FileOutputStream out = null;
            dir.mkdirs();
            // The copy is named after the objectId with a .png suffix, and the cached bytes are
            // copied unchanged. Saving the same post twice therefore replaces the earlier file.
            String fileName = postListNews.objectId + ".png";
            File img = new File(dir, fileName);
            // The source is the disk cache entry for imageUrl, so saving only works after the
            // loader has stored the image there.
            File cashedImage = ImageLoader.getInstance().getDiskCache().get(imageUrl);
            // No cached copy of the image to save
            if (cashedImage == null || !cashedImage.exists()) {
                // With no cached file and loading still in progress, only a gallery save shows the
                // can-not-share toast, because shareImage shows its own. Once loading has ended,
                // the toast says save or share failed, according to saveToGallery.
                if (progressBar.getVisibility() != View.GONE) {
                    if (saveToGallery) {
                        showShareUnavailable();
                    }
                } else if (saveToGallery) {
                    Toast.makeText(getActivity(), getString(R.string.image_saved_failed),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.image_share_failed),
                            Toast.LENGTH_LONG).show();
                }
                return null;
            }
            if (img.exists()) {
                img.delete();
            }
            try {
                in = new FileInputStream(cashedImage);
                out = new FileOutputStream(img);
                IoUtils.copyStream(in, out, null);
                // Scanning the new file makes it appear in gallery apps through the media store.
                MediaScannerConnection.scanFile(getActivity(), new String[]{img.getAbsolutePath
                        ()}, null, null);
                if (saveToGallery) {
                    Toast.makeText(getActivity(), getString(R.string.image_saved), Toast
                            .LENGTH_SHORT).show();
                }
                return img;
            } catch (Exception e) {
                String trace = Log.getStackTraceString(e);
                // Out-of-space is detected by the text in the stack trace, not by the exception
                // type.
                if (trace.contains("No space left on device")) {
                    Toast.makeText(getActivity(), getString(R.string.no_space), Toast.LENGTH_SHORT)
                            .show();
                    return null;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission
                        (getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Without write permission on Marshmallow and later, the permission is
                    // requested with request code 10 and no toast is shown. Execution then reaches
                    // the final return null.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                } else {
                    // Any other failure is reported through sendErorrtoParse, and the toast text
                    // depends on saveToGallery.
                    AppState.getInstance().sendErorrtoParse(e, "MsageVeiw:can not save Image");
                    if (saveToGallery) {
                        Toast.makeText(getActivity(), getString(R.string.image_saved_failed),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.image_share_failed),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } finally {
                // Both streams are closed here on success and on failure alike; the return value
                // from the try block is still delivered.
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.MEDIA_MOUNTED), Toast.LENGTH_SHORT)
                    .show();
        }
        return null;
    }

    private void showShareUnavailable() {
        Toast.makeText(getActivity(), getString(R.string.can_not_share_now), Toast
                .LENGTH_LONG).show();
    }

    public void ImportantSet(MenuItem item) {
        // Toggles the flag: 1 becomes 0 and any other value becomes 1. The icon and toast follow
        // the new value, which is then written to the local database for this objectId.
        if (postListNews.important == 1) {
            postListNews.important = 0;
            item.setIcon(R.drawable.ic_star_border_black_24dp);
            Toast.makeText(getActivity(), getString(R.string.removeFromImportant),
                    Toast.LENGTH_SHORT).show();
        } else {
            postListNews.important = 1;
            item.setIcon(R.drawable.ic_star_black_24dp);
            Toast.makeText(getActivity(), getString(R.string.addToImportant),
                    Toast.LENGTH_SHORT).show();
        }
        DatabaseUtils.importantSet(AppState.getInstance()
                .openDatabase(), postListNews.objectId, postListNews.important);
        AppState.getInstance().closeDatabase();
    }

    @Override
    public void onClick(final View v) {
        // Dispatches by view id; clicks on views not listed here are ignored.
        switch (v.getId()) {
            case R.id.authere:
                returnAuthorToHome();
                break;
            case R.id.reporting:
                showReportDialog();
                break;
            case R.id.rateinLayou:
                showRatingDialog(v);
                break;
            case R.id.LovePic:
                notifyImageClick();
                break;
        }
    }

    private void notifyImageClick() {
        // The host is told about the tap only while it is attached and not finishing.
        if (fullscreenHost != null && !fullscreenHost.isFinishing()) {
            fullscreenHost.onTouchImageViewClick();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Any Activity host is cast to FullscreeanImage, so this fragment must be hosted by
            // that activity.
            fullscreenHost = ((FullscreeanImage) context);
        }
    }

    public void FacebookShare() {
        // Opens ParseFacebookHelper in share mode for this post; its result comes back under
        // request code 345.
        Intent facebook = new Intent(getActivity(), ParseFacebookHelper.class);
        facebook.putExtra("share", true);
        facebook.putExtra("ObjectId", postListNews.objectId);
        startActivityForResult(facebook, 345);
    }

    private void showRatingDialog(final View v) {
        RatingDialogFragment f =
                RatingDialogFragment.create(postListNews.objectId, postListNews.categoryId,
                        postListNews.author);
        f.show(getFragmentManager(), "ratingDialog");
        // The listener only updates the totals held in memory. For example, count 2 and sum 9 plus
        // a rating of 4 give count 3 and sum 13, shown as 4.3.
        f.setOnRateListener(new RatingDialogFragment.RateListener() {

            @Override
            public void userRated(float codeValue) {
                postListNews.ratingCount += 1;
                postListNews.ratingSum += codeValue;
                // v is the clicked rating layout, so the rating views are looked up under it and
                // must be inside it.
                showRatings(v);
            }
        });
    }

    private void showReportDialog() {
        ReportDialogFragment f = ReportDialogFragment.create(postListNews.objectId);
        f.show(getFragmentManager(), "ratingDialog");
    }

    private void returnAuthorToHome() {
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        // The home screen gets the author text under the extra "Auther" with the action "nikName".
        // Finishing the activity delivers this result.
        intent.setAction("nikName");
        intent.putExtra("Auther", authorView.getText().toString());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void showRatings(View view) {
        RatingBar rating = (RatingBar) view.findViewById(R.id.rating);
        rating.setVisibility(View.VISIBLE);
        TextView textrates = (TextView) view.findViewById(R.id.rates);
        textrates.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        TextView ratedUsers = (TextView) view.findViewById(R.id.ratedusers);
        ratedUsers.setVisibility(View.VISIBLE);
        // With no ratings, 5.0 is shown. Otherwise the average is shown with one decimal: a sum of
        // 14 over 3 ratings shows 4.7. The English locale keeps the decimal separator a dot.
        float value = 5.0f;
        if (postListNews.ratingCount != 0) {
            value = ((float) postListNews.ratingSum / postListNews.ratingCount);
        }
        textrates.setText(String.format(Locale.ENGLISH, "%.1f", value));
        ratedUsers.setText(Integer.toString(postListNews.ratingCount));
        LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();
        // Layer 2 of the RatingBar's progress drawable is the filled-star layer, which is tinted
        // yellow here.
        stars.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
        rating.setRating(value);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every cached size of this image from the memory cache. imageUrl is still null if
        // onActivityCreated never ran.
        if (imageUrl != null)
            MemoryCacheUtils.removeFromCache(imageUrl, ImageLoader.getInstance().getMemoryCache());
    }

    public void MessageShared() {
        // Records a share as a ShardMessages object linked by objectId to the MSGES post, with the
        // current user if there is one and the installation id.
        ParseObject shareObj = new ParseObject("ShardMessages");
        ParseObject object = ParseObject.createWithoutData("MSGES", postListNews.objectId);
        shareObj.put("Message", object);
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            shareObj.put("User", user);
        }
        shareObj.put("InstallationId", ParseInstallation.getCurrentInstallation().getInstallationId());
        // saveEventually queues the save until the network allows it. Errors arrive in the
        // callback and are passed to ParseErrors.
        shareObj.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    ParseErrors.handleParseError(e);
                }
            }
        });
    }

}
