/*
 * Shows one image, identified by a string passed through newInstance's arguments, with a progress
 * bar that stays until the load reports back. The string is read in onCreate and the views are
 * found in onCreateView. Loading then starts in onActivityCreated, using the ImageFetcher owned by
 * an ImageDetailActivity host, which needs both earlier steps to have run. This fragment is passed
 * as the load's callback, and hideProgressBar hides the bar.
 */
package jp.co.calleren.android.app.quick;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public class ImageDetailFragment extends Fragment implements ImageWorkControl.ImageWorkerCallback {
  private String imageUrl;

  private ImageView imageView;

  private ImageFetcher imageWorker;

  private ProgressBar progressBar;

  public static ImageDetailFragment newInstance(String imageUrl) {
    final ImageDetailFragment f = new ImageDetailFragment();

    final Bundle args = new Bundle();
    // onCreate reads the string back under this same key.
    args.putString("extra_image_data", imageUrl);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Only an ImageDetailActivity host supplies a fetcher; with any other host no image is loaded
    // and imageWorker stays null.
    if (ImageDetailActivity.class.isInstance(getActivity())) {
      imageWorker = ((ImageDetailActivity) getActivity())
          .getImageLoader();
      imageWorker.loadImageWithCallback(imageUrl, imageView, this);
    }

    // Taps on the image go to the host when the host is a click listener and
    // ApiLevel.hasHoneycomb() is true.
    if (View.OnClickListener.class.isInstance(getActivity())
        && ApiLevel.hasHoneycomb()) {
      imageView.setOnClickListener((View.OnClickListener) getActivity());

    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // imageUrl is null when no arguments were set.
    imageUrl = getArguments() != null ? getArguments().getString(
        "extra_image_data") : null;

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.image_detail_fragment, container,
        false);
    imageView = (ImageView) v.findViewById(R.id.imageView);
    progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
    return v;
  }

  @Override
  public void onDestroy() {

    if (imageView != null) {

      // Cancels any load still bound to this view and drops its drawable before the fragment is
      // destroyed.
      ImageWorkControl.cancelWork(imageView);

      imageView.setImageDrawable(null);
    }

    super.onDestroy();

  }

  @Override
  public void hideProgressBar(boolean aFlag) {
    // aFlag is not read; the bar is always removed from the layout.
    progressBar.setVisibility(View.GONE);
  }

}
