/*
 * Shows one home carousel slide. onCreate reads the feed fields that HomeFeedPagerAdapter packed
 * into the arguments, and onCreateView fills the title and two lines with a custom font and a
 * color parsed from an rgb string, then loads the background image asynchronously. Whether the
 * device is a tablet decides both which background URL and which font color are used. Tapping the
 * slide opens either a file link through the host MainActivity or the HTML content in
 * WebViewActivity.
 */
package com.drarimex.onesource.android.ui.carousel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.activity.WebViewActivity;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.util.AppUtils;
import com.drarimex.onesource.android.util.DeviceUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WelcomeCarouselFragment extends Fragment {
    private TextView titleView;
    private TextView line1View;
    private TextView line2View;
    private ImageView backgroundView;
    private String title;
    private String line1;
    private String line2;
    private String backgroundUrl;
    private Long feedId;
    private View rootView;
    private String content;
    private String fontColor;
    private String fontColorDesktop;
    private String fileUrl;
    private String buttonBarTitle;

    /**
     * A non-empty fileUrl takes priority and is handed to MainActivity.onResult, which requires
     * the host activity to be a MainActivity because of the cast. Otherwise non-empty content
     * opens WebViewActivity, and with neither the tap does nothing.
     */
    private class SlideClickListener implements View.OnClickListener {
        public SlideClickListener() {
            super();
        }

        @Override
        public void onClick(View v) {
            if (fileUrl != null && !fileUrl.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString("title", buttonBarTitle);
                bundle.putString("link", fileUrl);
                bundle.putString("sectionName", "Slider");
                bundle.putBoolean("fromHome", true);
                ((MainActivity) getActivity()).onResult(2, "webview", bundle);
            } else if (content != null && !content.isEmpty()) {
                Intent i = new Intent(getActivity(), WebViewActivity.class);
                i.putExtra("id", feedId);
                i.putExtra("content", content);
                i.putExtra("title", buttonBarTitle);
                i.putExtra("sectionName", "Slider");
                i.putExtra("backButton", true);
                i.putExtra("fromHome", true);
                i.putExtra("bookmarkable", true);
                startActivity(i);
            }
        }
    }

    public static WelcomeCarouselFragment newInstance() {
        return new WelcomeCarouselFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getLong yields 0 when the id key is absent, so feedId is not null after this line.
        feedId = bundle.getLong("id");
        title = bundle.getString("title");
        line1 = bundle.getString("line1");
        line2 = bundle.getString("line2");
        content = bundle.getString("content");
        fileUrl = bundle.getString("fileUrl");
        fontColor = bundle.getString("fontColor");
        fontColorDesktop = bundle.getString("fontColorDesktop");
        buttonBarTitle = bundle.getString("ButtonBarTitle");
        // Feeds without a desktop color fall back to the phone color, so tablets still get a
        // color.
        if (fontColorDesktop == null) {
            fontColorDesktop = fontColor;
        }

        // The same tablet test is repeated in onCreateView to pick the matching font color.
        if (DeviceUtils.isTablet(getActivity())) {
            backgroundUrl = bundle.getString("tabletteBg");
        } else {
            backgroundUrl = bundle.getString("mobileBg");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_welcome_pager, container, false);

        titleView = rootView.findViewById(R.id.welcome_carousel_title);
        line1View = rootView.findViewById(R.id.welcome_carousel_line1);
        line2View = rootView.findViewById(R.id.welcome_carousel_line2);
        Typeface staglcmedium = Typeface.createFromAsset(getActivity().getAssets(), "StagLC-Medium.ttf");
        titleView.setTypeface(staglcmedium);
        line1View.setTypeface(staglcmedium);
        line2View.setTypeface(staglcmedium);

        backgroundView = rootView.findViewById(R.id.welcome_background);

        titleView.setText(title);
        line1View.setText(line1);
        line2View.setText(line2);

        if (DeviceUtils.isTablet(getActivity())) {
            titleView.setTextColor(parseColor(fontColorDesktop));
            line1View.setTextColor(parseColor(fontColorDesktop));
            line2View.setTextColor(parseColor(fontColorDesktop));
        } else {
            titleView.setTextColor(parseColor(fontColor));
            line1View.setTextColor(parseColor(fontColor));
            line2View.setTextColor(parseColor(fontColor));
        }

        rootView.setOnClickListener(new SlideClickListener());

        final ImageLoader imageLoader = ImageLoader.getInstance();

        // ImageLoader needs a one-time configuration, so it is set up here if the app has not done
        // so yet.
        if (!imageLoader.isInited()) {
            AppUtils.initImageLoader(getActivity());
        }
        // A URL that does not start with http is treated as a path on the company server: the
        // company value from User is put in front of it, and the result always gets the token. For
        // example, a path /media/a.png becomes the company base followed by /media/a.png?token=
        // and the token. A full URL gets the token only when isCompanyUrl finds it on the same
        // server.
        boolean companyRelative = !backgroundUrl.startsWith("http");
        if (companyRelative) {
            backgroundUrl = User.getInstance().getCompany() + backgroundUrl;
        }

        if (companyRelative || isCompanyUrl(backgroundUrl)) {
            backgroundUrl += "?token=" + User.getInstance().getToken();
        }

        imageLoader.loadImage(backgroundUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if (!isAdded())
                    return; // the page was destroyed before its image came
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), loadedImage);
                backgroundView.setImageDrawable(bitmapDrawable);
            }
        });

        return rootView;
    }

    /**
     * Matches a URL to the company origin by host and scheme, both ignoring case, and by port.
     * Uri.getPort gives -1 when no port is written, so an explicit 443 does not match an omitted
     * port. A URL without a host or scheme never matches.
     */
    private boolean isCompanyUrl(String url) {
        Uri target = Uri.parse(url);
        Uri company = Uri.parse(String.valueOf(User.getInstance().getCompany()));
        return target.getHost() != null
                && target.getHost().equalsIgnoreCase(company.getHost())
                && target.getScheme() != null
                && target.getScheme().equalsIgnoreCase(company.getScheme())
                && target.getPort() == company.getPort();
    }

    /**
     * Turns a string like rgb(12, 34, 56) into Color.rgb(12, 34, 56). Null gives opaque black, and
     * any string that does not fully match the pattern, such as a hex color, gives 0, which as an
     * ARGB int is fully transparent.
     */
    private int parseColor(String colorStr) {
        if (colorStr == null) {
            return Color.rgb(0, 0, 0);
        }

        // Spaces are allowed after rgb, after the opening parenthesis, after each comma and before
        // the closing parenthesis, but not before a comma.
        Pattern pattern = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
        Matcher matcher = pattern.matcher(colorStr);
        if (matcher == null) {
            return Color.rgb(0, 0, 0);
        }

        if (matcher.matches()) {
            return Color.rgb(Integer.valueOf(matcher.group(1)), Integer.valueOf(matcher.group(2)), Integer.valueOf(matcher.group(3)));
        }

        return 0;

    }

}
