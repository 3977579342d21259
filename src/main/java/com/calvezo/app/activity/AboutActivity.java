package com.calvezo.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.util.AndroidUtils;

import java.util.Calendar;

public class AboutActivity extends BaseActivity {

    private View.OnClickListener mHomePageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Read at click time, so the link opens the session's current home URL.
            String url = API.getInstance().getSession().getHomeUrl();
            AndroidUtils.openLink(getContext(), url);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupBackActionBar(R.string.activity_about);
    }

    @Override
    public void onSupportContentChanged() {
        String appName = getString(R.string.app_name);
        TextView versionText = (TextView) findViewById(R.id.about_version_text);
        if (versionText != null) {
            versionText.setText(getString(R.string.app_title_about, appName, CalveZoTV.getVersion()));
        }

        TextView homePageLink = (TextView) findViewById(R.id.about_homepage_link);
        if (homePageLink != null) {
            String url = API.getInstance().getSession().getHomeUrl();
            if (url != null) {
                homePageLink.setText(url.replace("http://", ""));
            }
            homePageLink.setOnClickListener(mHomePageClickListener);
        }

        TextView copyText = (TextView) findViewById(R.id.copyright_text);
        if (copyText != null) {
            copyText.setText(getString(R.string.main_loading_copyright1, Calendar.getInstance().get(Calendar.YEAR), appName));
        }
    }
    
    @Override
    protected boolean isChromecastButtonEnabled() {
        return false;
    }

}
