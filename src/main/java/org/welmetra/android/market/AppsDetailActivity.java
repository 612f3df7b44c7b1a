/*
 * Shows the store detail page for one app package and lets the user install, update, cancel a
 * download or uninstall it. onCreate binds the views, creates the image loaders and reads the
 * package id from the "id" extra or the "id" query parameter of the data URI; loadData then asks
 * the shared AppDetailLoader for that package. onLoaded keeps the download URL and size and calls
 * bindApp, which fills every section, starts the preview loads and picks the button set from the
 * installed version and any cached download task. Preview views are only inflated in bindPreviews;
 * onImageLoaded adds them once every image has been measured. onClick drives the download task,
 * whose progress comes back through onError.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.welmetra.android.launcher.R;
import org.welmetra.android.market.image.CallbackImageLoader;
import org.welmetra.android.market.image.ImageLoadCallback;
import org.welmetra.android.market.image.ImageLoader;

/**
 * This instance is passed as the callback to the detail loader, the goods manager, the preview
 * loader and the download task, so all of their results arrive here.
 */
public final class AppsDetailActivity
        extends BasePanelActivity
        implements ImageLoadCallback, LoadListener, DetailCallback, AppItemListener {
    private LayoutInflater inflater;

    private TextView folderView;
    private ImageView iconView;
    private TextView nameView;
    private TextView providerView;
    private Button installButton;
    private Button updateButton;
    private Button deleteButton;
    private Button cancelButton;
    private ProgressBar progressBar;

    private LinearLayout previewLayout;
    /**
     * One holder per preview slot in display order; onImageLoaded reuses each holder's index field
     * for the measured width and its count field for the height.
     */
    private ViewHolder[] previews;
    private int previewCount;
    /**
     * Counts preview images that have finished loading for the current bind; reset to zero in
     * bindPreviews.
     */
    private int loadedPreviews;
    private int thumbnailSize;
    private int dividerWidth;
    private org.welmetra.android.market.image.ImageLoader iconLoader;
    private CallbackImageLoader previewLoader;

    private TextView ageView;
    private TextView dateView;
    private TextView osView;
    private TextView fileSizeView;

    private View requirementPanel;
    private TextView requirementView;
    /**
     * Ids of every requirement item, flattened across all groups in display order.
     */
    private String[] relatedPackages;
    private LinearLayout goodsLayout;
    private GoodsManager marketManager;

    private TextView descriptionView;

    private View developerPanel;
    private View developerWebpagePanel;
    private View developerEmailPanel;
    private View developerPhonePanel;
    private TextView developerWebpageView;
    private TextView developerEmailView;
    private TextView developerPhoneView;

    /**
     * Shared loader instance; finish cancels its pending task whenever the screen closes.
     */
    private final AppDetailLoader detailLoader = AppDetailLoader.getInstance();

    private String packageName;
    /**
     * Download URL taken from the loaded item's packageId; null or empty makes install and update
     * open the store listing instead.
     */
    private String apkUrl;
    private int apkSize;
    /**
     * Download task for this package, either found in AppCache at creation or created by install
     * or update; its selected flag marks a download in progress.
     */
    private AppItem currentTask;
    /**
     * False until details arrive, so onLoadFailed shows an error screen only while nothing has
     * been displayed yet; loadData clears it again before each load.
     */
    private boolean detailLoaded;
    private org.welmetra.android.market.image.ImageLoader goodsIconLoader;

    /**
     * Currency formats with no fraction digits, one for the device locale and one fixed to US.
     */
    private NumberFormat priceFormat;
    private NumberFormat usPriceFormat;

    public AppsDetailActivity() {
        super();
        marketManager = GoodsManager.getInstance();
    }

    private String extractVideoId(String url) {
        String[] paramArray = url.split("\\?");
        if (paramArray != null && paramArray.length > 1) {
            // Breaking out of this labeled block falls through to the null return.
            query:
            {
                paramArray = paramArray[1].split("&");
                if (paramArray == null) {
                    break query;
                }
                for (String queryString : paramArray) {
                    String[] keyValue = queryString.split("=");
                    if (keyValue != null && keyValue.length > 1) {
                        try {
                            if ("v".equals(URLDecoder.decode(keyValue[0], "UTF-8"))) {
                                return URLDecoder.decode(keyValue[1], "UTF-8");
                            }
                        } catch (Exception ignored) {
                            // ignored
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fills every section of the page from the loaded item; a null item leaves the page untouched.
     * It also writes the installed and updatable flags back into the item.
     */
    private void bindApp(AppItem app) {
        if (app == null) {
            return;
        }
        // The folder line is shown only when the folder label is non-empty, and it is not hidden
        // again here.
        String category = app.folder;
        if (category != null && category.length() > 0) {
            folderView.setText(getResources().getString(R.string.builtin_market_folder, category));
            folderView.setVisibility(View.VISIBLE);
        }
        // Icon URL is built from the app id as a directory and the icon file name.
        iconLoader.display(
                "http://store.example/repository/apps/" + app.id + "/" + app.icon,
                iconView);
        showTitle(app.title);

        nameView.setText(app.title);
        providerView.setText(app.provider);

        ageView.setText(app.age);
        dateView.setText(app.date);
        osView.setText(app.os);
        fileSizeView.setText(app.fileSize);

        // Each inner list is one requirement met by any of its items: groups are joined by line
        // breaks with a bullet each, items in a group by the localized "or" word. Example: [[A,
        // B], [C]] renders "• A or B" and "• C" on two lines. subItems must not be null.
        ArrayList<ArrayList<MarketItem>> goodsItems = app.subItems;
        if (!goodsItems.isEmpty()) {

            String orText = getString(R.string.builtin_market_or);
            StringBuilder builder = new StringBuilder();
            boolean firstSubItem = true;
            ArrayList<String> packages = new ArrayList<String>();
            for (ArrayList<MarketItem> items : goodsItems) {
                if (!firstSubItem) {
                    builder.append("<br/>");
                }
                builder.append("&bull; ");
                boolean firstGoods = true;
                for (MarketItem item : items) {
                    if (!firstGoods) {
                        builder.append(" ");
                        builder.append(orText);
                        builder.append(" ");
                    }
                    builder.append(item.title);
                    packages.add(item.id);
                    firstGoods = false;
                }
                firstSubItem = false;
            }
            requirementView.setText(Html.fromHtml(builder.toString()));
            requirementPanel.setVisibility(View.VISIBLE);
            // The ids are stored before the goods manager load starts, which reports back to this
            // activity.
            relatedPackages = packages.toArray(new String[0]);
            marketManager.load(this, this);
        } else {
            requirementPanel.setVisibility(View.GONE);
        }

        String description = app.description;
        if (description == null) {
            descriptionView.setText("");
        } else {
            descriptionView.setText(Html.fromHtml(description));
        }

        bindPreviews(app);

        // An installed package counts as updatable only when its versionCode is below the store
        // version, e.g. installed 5 against store 7; a missing package clears both flags.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(app.id, 0);
            app.installed = true;
            app.updatable = (info.versionCode < app.version);
        } catch (PackageManager.NameNotFoundException ignored) {
            // Not installed
            app.installed = false;
            app.updatable = false;
        }
        // Priority of button sets: a running download shows cancel plus progress, then update with
        // delete, then delete alone, otherwise install.
        if (currentTask != null && currentTask.selected) {
            installButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // The bar resumes from the task's total and the listener is re-attached so further
            // progress reaches this screen.
            progressBar.setProgress(currentTask.total);
            currentTask.setListener(this);
        } else if (app.updatable) {
            installButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else if (app.installed) {
            installButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            installButton.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        // Each contact row is shown only for a non-empty value and gets a click listener for that
        // value; the whole developer panel is hidden when all three are empty.
        if (app.webpage == null || app.webpage.length() == 0) {
            developerWebpagePanel.setVisibility(View.GONE);
        } else {
            developerWebpageView.setText(app.webpage);
            developerWebpagePanel.setVisibility(View.VISIBLE);
            developerWebpagePanel.setOnClickListener(new WebsiteClickListener(this, app));
        }
        if (app.email == null || app.email.length() == 0) {
            developerEmailPanel.setVisibility(View.GONE);
        } else {
            developerEmailView.setText(app.email);
            developerEmailPanel.setVisibility(View.VISIBLE);
            developerEmailPanel.setOnClickListener(new EmailClickListener(this, app));
        }
        if (app.phone == null || app.phone.length() == 0) {
            developerPhonePanel.setVisibility(View.GONE);
        } else {
            developerPhoneView.setText(app.phone);
            developerPhonePanel.setVisibility(View.VISIBLE);
            developerPhonePanel.setOnClickListener(new PhoneClickListener(this, app));
        }
        if ((app.webpage == null || app.webpage.length() == 0) &&
                (app.email == null || app.email.length() == 0) &&
                (app.phone == null || app.phone.length() == 0)) {
            developerPanel.setVisibility(View.GONE);
        } else {
            developerPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prepares one slot per preview: a video thumbnail first when the video URL yields an id, then
     * one slot per image. Example: three images plus a usable video give four slots, slot 0 for
     * the video and slots 1 to 3 for images 0 to 2. Views are inflated without attaching;
     * onImageLoaded adds them.
     */
    private void bindPreviews(AppItem app) {
        String packageName = app.id;
        ArrayList<String> images = app.images;
        String thumbnailUrl = null;
        String videoUrl = app.videoUrl;
        String videoId;
        if (videoUrl != null) {
            videoId = extractVideoId(videoUrl);
            if (videoId != null) {
                // The thumbnail comes from YouTube's still-image host for the extracted video id.
                thumbnailUrl = "http://img.youtube.com/vi/" + videoId + "/0.jpg";
            }
        }

        int count = images.size();
        if (thumbnailUrl != null) {
            count++;
        }
        // With no previews the layout is hidden and no image callbacks are started.
        previewLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // Old previews are removed and the counters reset before any new load starts, so
        // onImageLoaded counts only this bind's images.
        previewLayout.removeAllViews();
        previewCount = count;
        loadedPreviews = 0;
        previews = new ViewHolder[count];

        View itemView;
        ImageView imageView;
        int index;
        int i;
        if (thumbnailUrl != null) {
            itemView = inflater.inflate(R.layout.market_detail_video, previewLayout, false);
            imageView = (ImageView) itemView.findViewById(R.id.thumbnail);
            previews[0] = new ViewHolder();
            previews[0].itemView = itemView;
            previewLoader.display(0, thumbnailUrl, imageView, this);
            index = 1;
            i = 0;
            itemView.setOnClickListener(new VideoClickListener(this, app));
        } else {
            index = 0;
            i = 0;
        }

        // index walks the slots while i walks the image list, offset by one when slot 0 holds the
        // video.
        while (index < count) {
            imageView = (ImageView) inflater.inflate(R.layout.market_detail_preview, previewLayout, false);
            previews[index] = new ViewHolder();
            previews[index].itemView = imageView;
            previewLoader.display(index, "http://store.example/repository/apps/" + packageName + "/" + images.get(i), imageView, this);
            index++;
            i++;
        }
    }

    /**
     * detailLoaded is cleared before the request so a failure of this load shows the error screen.
     */
    @Override
    protected void loadData() {
        showLoading();
        detailLoaded = false;
        detailLoader.load(this, this, packageName);
    }

    @Override
    public void onLoadFailed(int errorCode) {
        if (!detailLoaded) {
            showError(errorCode);
        }
    }

    /**
     * Sizes each loaded preview to the layout's height, keeping the bitmap's aspect ratio: a
     * 480x800 bitmap in a 400-pixel-high layout gets width 480*400/800 = 240. Indices outside the
     * current holder array are ignored. When the last image arrives, all slots are added in slot
     * order, whatever order the images finished in.
     */
    @Override
    public void onImageLoaded(int index, ImageView view, Bitmap bitmap) {
        ViewHolder[] holders = previews;
        if (holders != null && index < holders.length) {
            int height = previewLayout.getHeight();
            int width = bitmap.getWidth() * height / bitmap.getHeight();
            ViewHolder holder = holders[index];
            holder.index = width;
            holder.count = height;
            loadedPreviews++;
            // Previews are added only once every image has been measured
            if (loadedPreviews >= previewCount) {
                for (int i = 0; i < previewCount; i++) {
                    previewLayout.addView(holders[i].itemView,
                            new LinearLayout.LayoutParams(holders[i].index, holders[i].count));
                }
            }
        }
    }

    /**
     * packageId and position carry the download URL and the apk size used when install or update is
     * pressed.
     */
    @Override
    public void onLoaded(AppItem category) {
        apkUrl = category.packageId;
        apkSize = category.position;
        // Set before binding so failures reported later do not replace the shown details.
        detailLoaded = true;
        bindApp(category);
        showContent();
    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public void onError(int progress) {
        // The given value is applied directly as the download bar's position.
        progressBar.setProgress(progress);
    }

    @Override
    public void onReady() {
        // Closing here also cancels the detail load through finish.
        finish();
    }

    @Override
    public void finish() {
        // Every path that closes the screen, including install through the store, delete and
        // onReady, comes through here and cancels the detail loader's task.
        super.finish();
        detailLoader.cancelTask();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.install:
            case R.id.update:
                // Without a download URL the store listing is opened through a market URI. The
                // screen is finished before the start, so when no activity handles the intent the
                // exception is swallowed and the screen still closes.
                if (apkUrl == null || apkUrl.length() == 0) {
                    // Open the app in the Play Store
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse("market://details?id=" + packageName));
                        finish();
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    } catch (Exception ignore) {
                        // No market
                    }
                } else {
                    // installed mirrors updatable because the update button is only shown for an
                    // installed package; cancel uses both flags to restore the buttons.
                    currentTask = new AppItem();
                    currentTask.id = packageName;
                    currentTask.packageId = apkUrl;
                    currentTask.position = apkSize;
                    currentTask.updatable = (view.getId() == R.id.update);
                    currentTask.installed = currentTask.updatable;
                    // Stored in AppCache, the same cache onCreate reads by package id.
                    AppCache.put(currentTask);
                    installButton.setVisibility(View.GONE);
                    updateButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(currentTask.total);
                    currentTask.setListener(this);
                    // An existing downloader is reused; selected is set only after download has
                    // been called.
                    if (currentTask.downloader == null) {
                        currentTask.downloader = new ApkDownloader();
                    }
                    currentTask.downloader.download(getApplicationContext(), currentTask);
                    currentTask.selected = true;
                }
                break;

            case R.id.cancel:
                // The buttons are restored from the task's own flags rather than a fresh package
                // check. The download is cancelled and total reset to 0, so a later start shows
                // the bar from zero.
                if (currentTask != null) {
                    cancelButton.setVisibility(View.GONE);
                    if (currentTask.updatable) {
                        installButton.setVisibility(View.GONE);
                        updateButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.VISIBLE);
                    } else if (currentTask.installed) {
                        installButton.setVisibility(View.GONE);
                        updateButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                    } else {
                        installButton.setVisibility(View.VISIBLE);
                        updateButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                    }
                    if (currentTask.downloader != null) {
                        currentTask.downloader.cancel();
                    }
                    currentTask.selected = false;
                    currentTask.total = 0;
                    progressBar.setVisibility(View.GONE);
                }
                break;

            case R.id.delete:
                // Opens the system uninstall screen for this package; this screen is finished
                // first and a failure to start is ignored.
                Uri packageUri = Uri.parse("package:" + packageName);
                Intent deleteIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                finish();
                try {
                    startActivity(deleteIntent);
                } catch (Exception ignored) {
                    // ignored
                }
                break;

            default:
                // Any other id goes to the base class handler.
                super.onClick(view);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.market_apps_detail_page);
        // findViews runs right after setContentView, before this class looks up its own views.
        findViews();
        inflater = LayoutInflater.from(this);

        folderView = (TextView) findViewById(R.id.folder);
        iconView = (ImageView) findViewById(R.id.icon);
        nameView = (TextView) findViewById(R.id.name);
        providerView = (TextView) findViewById(R.id.provider);

        installButton = (Button) findViewById(R.id.install);
        updateButton = (Button) findViewById(R.id.update);
        deleteButton = (Button) findViewById(R.id.delete);
        cancelButton = (Button) findViewById(R.id.cancel);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        previewLayout = (LinearLayout) findViewById(R.id.preview);

        ageView = (TextView) findViewById(R.id.age);
        dateView = (TextView) findViewById(R.id.date);
        osView = (TextView) findViewById(R.id.os);
        fileSizeView = (TextView) findViewById(R.id.file_size);

        requirementPanel = findViewById(R.id.requirement_panel);
        requirementView = (TextView) findViewById(R.id.requirement);
        goodsLayout = (LinearLayout) findViewById(R.id.goods);

        descriptionView = (TextView) findViewById(R.id.description);

        developerPanel = findViewById(R.id.developer_panel);
        developerWebpagePanel = findViewById(R.id.developer_webpage_panel);
        developerEmailPanel = findViewById(R.id.developer_email_panel);
        developerPhonePanel = findViewById(R.id.developer_phone_panel);
        developerWebpageView = (TextView) findViewById(R.id.developer_webpage);
        developerEmailView = (TextView) findViewById(R.id.developer_email);
        developerPhoneView = (TextView) findViewById(R.id.developer_phone);

        installButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        setActionBarBackground(R.drawable.market_bg_actionbar_green);
        showTitle(R.string.builtin_market_title_apps);

        // Both icon loaders are the same image loader type, differing only in the placeholder
        // drawable.
        iconLoader = new ImageLoader(getApplicationContext(),
                R.drawable.market_ic_apps_default);
        goodsIconLoader = new org.welmetra.android.market.image.ImageLoader(getApplicationContext(),
                R.drawable.market_ic_goods_default);
        previewLoader = new CallbackImageLoader(getApplicationContext());

        Intent intent = getIntent();
        if (intent != null) {
            String idParam = intent.getStringExtra("id");
            if (idParam == null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    idParam = uri.getQueryParameter("id");
                }
            }
            // Without an id the screen finishes at once and skips the rest of setup, so
            // packageName stays null.
            if (idParam == null) {
                // No package id given
                finish();
                return;
            }
            packageName = idParam;
            // May be null; when the cached task is still selected, bindApp shows its progress
            // instead of the install buttons.
            currentTask = AppCache.get(idParam);

            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Converts 177 dp and 0.5 dp to pixels with truncation: at density 2.0 this gives 354
            // and 1, at 1.5 it gives 265 and 0.
            thumbnailSize = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 177f, metrics);
            dividerWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 0.5f, metrics);

            priceFormat = NumberFormat.getCurrencyInstance();
            usPriceFormat = NumberFormat.getCurrencyInstance(Locale.US);
            // With no fraction digits, 1234.6 in the US format prints as "$1,235".
            priceFormat.setMaximumFractionDigits(0);
            usPriceFormat.setMaximumFractionDigits(0);
        }
    }
}
