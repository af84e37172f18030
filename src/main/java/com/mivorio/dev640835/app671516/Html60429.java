/*
 * Shows HTML pages from the app's assets, or a default address from resources, in a WebView under
 * a toolbar, with an ad banner in the content area. onCreate sets up the WebView and picks what to
 * load: an asset page named by the intent extra, then the state saved by onSaveInstanceState, then
 * the default address. ArchiveWebClient routes each navigation, sending dial, mail, map, store and
 * video schemes to other apps and loading the rest in place or in a browser; it also drives the
 * refresh item's spinner through the shared loading flag. ArchiveChromeClient answers location
 * prompts and, when the runtime permission is missing, keeps the callback and origin until
 * onRequestPermissionsResult gets request code 1.
 */
package com.mivorio.dev640835.app671516;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html60429 extends MivorioActivity
{
    /**
     * Static, so every instance of this activity shares one helper; it is only read by
     * isParentReachable.
     */
    private static ParentLinkHelper helper = new ParentLinkHelper();

    WebView webView;
    MenuItem refreshItem;

    /**
     * -1 marks the theme as not yet loaded; onCreate fills it on first creation.
     */
    int colorTheme = -1;

    private int savedIndex = -1;

    /**
     * When true, shouldOverrideUrlLoading sends non-asset URLs to an outside browser; while false,
     * every navigation it handles loads inside this WebView.
     */
    private boolean externalLinksEnabled = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load still shows the progress spinner.
     */
    private boolean loading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the answer given to every
     * location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five settings at once: pinch zoom, zoom support, overview mode and wide viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a location prompt that is waiting on the runtime permission; set in
     * onGeolocationPermissionsShowPrompt and cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection; it does nothing when
     * the WebView is not yet created, and a missing method or a failing call is swallowed, so the
     * lifecycle hooks carry on either way.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }

    /**
     * Swaps the refresh icon for an indeterminate progress view; before the menu exists this is a
     * no-op, and onCreateOptionsMenu repeats it when a load is already running.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only loads the theme while it is still unset, so an assigned value is kept.
        if (colorTheme == -1) {
            colorTheme = NowPlayingNames.getColorTheme(this);
        }

        setToolbarTitle(R.string.Html60429_activity_title);

        // Creates the cookie sync singleton here because onPause, onResume and onPageFinished all
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());

        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ArchiveWebClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The plugin setting is applied only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Gestures still zoom when zoomEnabled is true, but the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its MIME type; if no app can,
        // the URL opens in a browser instead.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (final ActivityNotFoundException e)
                {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // The extra is null when it is absent; null and empty both skip the asset branch below.
        String content = "";

        Intent i = getIntent();
        if (i != null) {
            content = i.getStringExtra("com.mivorio.dev640835.app671516.NAVIGATION_PAGE");
        }

        if (content != null && !content.equals(""))
        {
            String link = "file:///android_asset/Html60429" + content;
            webView.loadUrl(link);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Html60429_webview_content));
        }

        AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Slot.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can toggle the spinner on this item later.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showRefreshProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Back first steps back through the WebView history; only with no history left does the
        // default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                if (webView != null) {
                    // The reload fires onPageStarted, which shows the spinner again.
                    webView.reload();
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request code used by ArchiveChromeClient. The first result decides the
            // answer, an empty result counts as a denial, and the choice is not retained; the
            // pending pair is then cleared so a later result cannot reuse it.
            case 1: {
                if (geoCallback != null && geoOrigin != null) {
                    boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    geoCallback.invoke(geoOrigin, allow, false);

                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // no pending location prompt: fall through to the default handling
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes into the same bundle onCreate passes to restoreState when no page extra is
        // present.
        webView.saveState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Handles page progress and decides, for each navigation, whether it stays in this WebView or
     * goes to another app.
     */
    private final class ArchiveWebClient extends WebViewClient
    {
        /**
         * The last URL this client loaded or handed off; an about:blank navigation in the in-app
         * branch reloads it instead. It starts empty.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(final WebView view, final String url)
        {
        }

        @Override
        public final void onPageFinished(final WebView view, final String url)
        {
            // Clears the loading flag, puts the plain refresh icon back and flushes cookies to
            // storage.
            loading = false;

            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon)
        {
            loading = true;

            showRefreshProgress();
        }

        @Override
        public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
        {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            // Returning true means this method dealt with the navigation itself, often by calling
            // loadUrl; false lets the WebView load it. False is only returned when external links
            // are off and the URL is the webkit asset address.
            boolean result = false;

            if (url != null && !url.equals(""))
            {
                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) scheme = uri.getScheme();

                // Special URLs go to IntentUtils first; if it does not open them, the scheme
                // checks below still run.
                if (IntentUtils.isSpecialUrl(url)) {
                    if (IntentUtils.openSpecialUrl(Html60429.this, url)) {
                        return true;
                    }
                }

                if (scheme != null)
                {
                    // tel links open the dialer rather than placing a call. If no dialer exists, a
                    // toast is shown and true is still returned so the WebView does not try to
                    // load the link.
                    if (scheme.equals("tel"))
                    {
                        try{
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception ex){
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                    else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception ex) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                    else if (scheme.equals("vnd.youtube")) {
                        try {
                            // Launch the YouTube app
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception ex) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }

            // External mode: non-asset URLs go to a browser, falling back to an in-place load when
            // no browser exists, while asset URLs stay here. Any other failure also loads in
            // place, so this branch always returns true.
            if (externalLinksEnabled)
            {
                try
                {
                    if (!URLUtil.isAssetUrl(url))
                    {
                        try {
                            IntentUtils.openInBrowser(view.getContext(), url);
                            lastUrl = url;
                        } catch (ActivityNotFoundException ex) {
                            view.loadUrl(url);
                            lastUrl = url;
                        }
                    }
                    else
                    {
                        view.loadUrl(url);
                        lastUrl = url;
                    }

                    result = true;
                }
                catch (final Exception e)
                {
                    view.loadUrl(url);
                    lastUrl = url;
                    result = true;
                }
            }
            else if (!url.equals("file:///android_asset/webkit/")) {
                if (!url.equals("about:blank")) {
                    view.loadUrl(url);
                    lastUrl = url;
                } else {
                    view.loadUrl(lastUrl);
                }
                result = true;
            }

            return result;
        }
    }

    /**
     * Grows web database quota and answers page requests for location.
     */
    private final class ArchiveChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota,
                                                  final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the size the page asked for; an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // With geolocation off, prompts are denied at once. With it on, an already granted
            // permission allows the origin; otherwise the prompt is stored and the permission is
            // requested, after a rationale dialog when the system asks for one.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html60429.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    geoCallback = callback;
                    geoOrigin = origin;

                    // OK in the rationale dialog requests the permission with code 1; Cancel or
                    // dismissing the dialog denies the stored origin without asking the system.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html60429.this, "android.permission.ACCESS_FINE_LOCATION")) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Html60429.this, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 1);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Html60429.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener);

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {
                        ActivityCompat.requestPermissions(Html60429.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
