/*
 * Shows one goods item's full details. onCreate reads the goods id, loadData asks the shared
 * GoodsDetailLoader for that item, and the result arrives at onLoaded or onLoadError. bindGoods
 * fills the header, price, description, brochure page, previews and contact panels, and hides each
 * part whose field is empty. bindPreviews creates one PageSlot per preview, resets the shared
 * counters and starts the image loads. onImageLoaded sizes each slot and adds every slot to the
 * panel once the last expected load reports back.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.welmetra.android.launcher.R;
import org.welmetra.android.market.image.CallbackImageLoader;
import org.welmetra.android.market.image.ImageLoadCallback;
import org.welmetra.android.market.image.ImageLoader;

public final class GoodsDetailActivity extends BasePanelActivity implements ImageLoadCallback,
		GoodsLoadCallback {
	private CallbackImageLoader previewLoader;
	private ImageLoader imageLoader;
	/**
	 * previewCount is the number of slots bindPreviews created; loadedPreviewCount counts
	 * onImageLoaded calls since then, and when it reaches previewCount all slots are added to the
	 * panel.
	 */
	private int previewCount, loadedPreviewCount;
	private String goodsId;
	/**
	 * Currency formats with no fraction digits: priceFormat uses the default locale and
	 * priceFormatUs the US locale. onCreate sets both only when an id is found.
	 */
	private NumberFormat priceFormat, priceFormatUs;

	// 物品详细信息相关变量。
	private LayoutInflater inflater;
	private ImageView iconView;
	private TextView nameView, providerView, priceView, ageView, dateView;
	private Button cartButton, buyButton;
	private LinearLayout previewPanel;
	private TextView descriptionView;
	private View developerPanel, developerWebpagePanel, developerEmailPanel, developerPhonePanel;
	private TextView developerWebpageView, developerEmailView, developerPhoneView;
	private View asPanel, asWebpagePanel, asPhonePanel;
	private TextView asWebpageView, asPhoneView;

	// 宣传页内容。
	ProgressBar brochureProgress;
	WebView brochureWebView;

	// 预览视图及其尺寸。
	private PageSlot[] previews;

	/**
	 * Shared singleton loader; the same instance serves load and cancelLoad.
	 */
	private final GoodsDetailLoader controller = GoodsDetailLoader.getInstance();

	/**
	 * A null item leaves the views as they were. Each optional section is hidden when its field is
	 * null or empty, and click listeners are attached only to sections that are shown.
	 */
	private void bindGoods(final GoodsItem item) {
		if (item == null) {
			return;
		}

		// 图标和标题。
		imageLoader.display("http://www.store.example/repository/goods/" + item.id + "/" + item.summary, iconView);
		showTitle(item.title);
		nameView.setText(item.title);

		// 提供者。
		providerView.setText(item.provider);

		// 价格。
		if (item.order < 0) {
			// A negative order takes the price from priority. Zero is free; a positive weight
			// gives priority times weight, cut to an int, in local currency (priority 4 and weight
			// 5 show 20); otherwise a positive priority is shown in US currency.
			if (item.priority == 0) {
				priceView.setText(R.string.builtin_market_free);
			} else if (item.weight > 0) {
				priceView.setText(priceFormat.format((int) (item.priority * item.weight)));
			} else if (item.priority > 0f) {
				priceView.setText(priceFormatUs.format(item.priority));
			}
		} else if (item.order == 0) {
			// Order zero is free; a positive order is formatted directly in local currency.
			priceView.setText(R.string.builtin_market_free);
		} else if (item.order > 0) {
			priceView.setText(priceFormat.format(item.order));
		}

		// 适用年龄和最后更新时间。
		ageView.setText(item.age);
		dateView.setText(item.date);

		// 描述。
		if (item.description == null || item.description.length() == 0) {
			descriptionView.setVisibility(View.GONE);
		} else {
			// The description is parsed as HTML, so its tags render as styled text.
			descriptionView.setText(Html.fromHtml(item.description));
			descriptionView.setVisibility(View.VISIBLE);
		}

		// 宣传页。
		if (item.brochure == null || item.brochure.length() == 0) {
			brochureWebView.setVisibility(View.GONE);
		} else {
			brochureWebView.loadUrl(item.brochure);
			// The progress bar is shown as the brochure starts loading.
			brochureProgress.setVisibility(View.VISIBLE);
		}

		// 预览图。
		bindPreviews(item);

		// 开发商网站。
		if (item.webpage == null || item.webpage.length() == 0) {
			developerWebpagePanel.setVisibility(View.GONE);
		} else {
			developerWebpageView.setText(item.webpage);
			developerWebpagePanel.setVisibility(View.VISIBLE);
			developerWebpagePanel.setOnClickListener(new GoodsWebsiteClickListener(this, item));
		}

		// 开发商邮箱。
		if (item.email == null || item.email.length() == 0) {
			developerEmailPanel.setVisibility(View.GONE);
		} else {
			developerEmailView.setText(item.email);
			developerEmailPanel.setVisibility(View.VISIBLE);
			developerEmailPanel.setOnClickListener(new GoodsMailClickListener(this, item));
		}

		// 开发商电话。
		if (item.phone == null || item.phone.length() == 0) {
			developerPhonePanel.setVisibility(View.GONE);
		} else {
			developerPhoneView.setText(item.phone);
			developerPhonePanel.setVisibility(View.VISIBLE);
			developerPhonePanel.setOnClickListener(new GoodsDialClickListener(this, item));
		}

		// 开发商面板。
		if (((item.webpage == null || item.webpage.length() == 0)
				&& (item.email == null || item.email.length() == 0) && (item.phone == null || item.phone
				.length() == 0))) {
			// The developer panel is hidden only when webpage, email and phone are all empty, so a
			// single contact row is enough to show it.
			developerPanel.setVisibility(View.GONE);
		} else {
			developerPanel.setVisibility(View.VISIBLE);
		}

		// 售后服务网站。
		if (item.asWebpage == null || item.asWebpage.length() == 0) {
			asWebpagePanel.setVisibility(View.GONE);
		} else {
			asWebpageView.setText(item.asWebpage);
			asWebpagePanel.setVisibility(View.VISIBLE);
			asWebpagePanel.setOnClickListener(new GoodsHomepageClickListener(this, item));
		}

		// 售后服务电话。
		if (item.asPhone == null || item.asPhone.length() == 0) {
			asPhonePanel.setVisibility(View.GONE);
		} else {
			asPhoneView.setText(item.asPhone);
			asPhonePanel.setVisibility(View.VISIBLE);
			asPhonePanel.setOnClickListener(new GoodsPhoneClickListener(this, item));
		}

		// 售后服务面板。
		if (((item.asWebpage == null || item.asWebpage.length() == 0) && (item.asPhone == null || item.asPhone
				.length() == 0))) {
			// The after-sales panel stays visible if either its webpage or its phone is present.
			asPanel.setVisibility(View.GONE);
		} else {
			asPanel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the preview strip. Slot 0 holds a video thumbnail when category yields one,
	 * followed by one slot per entry in images. The panel is cleared and the counters reset before
	 * any load starts, because onImageLoaded compares against them.
	 */
	private void bindPreviews(GoodsItem item) {
		String id = item.id;
		ArrayList<String> previews = item.images;
		String video = item.category;

		String videoThumb = null;
		if (video != null) {
			// The video id is the text after the last '='; for a value ending in "v=abc" it is
			// "abc". An '=' at position 0, or none at all, gives no video.
			int index = video.lastIndexOf("=");
			if (index > 0) {
				videoThumb = "http://img.youtube.com/vi/" + video.substring(index + 1) + "/0.jpg";
			}
		}

		boolean hasVideo = (videoThumb != null);
		// couter counts the images plus one for a video: 3 images and a video give 4, and the
		// images fill slots 1 to 3.
		int couter = previews.size();
		if (hasVideo) {
			++couter;
		}

		// With no previews the panel is hidden and the array is empty, so onImageLoaded rejects
		// every callback.
		previewPanel.setVisibility((couter > 0) ? (View.VISIBLE) : (View.GONE));
		previewPanel.removeAllViews();
		this.previewCount = couter;
		this.loadedPreviewCount = 0;

		this.previews = new PageSlot[couter];

		int index, previewIndex;
		if (hasVideo) { // 填入视频预览信息。
			// index walks the slots and previewIndex walks images; they differ by one when the
			// video takes slot 0.
			index = 1;
			previewIndex = 0;
			View videoView = inflater.inflate(R.layout.market_detail_video, previewPanel, false);
			ImageView videoThumbView = (ImageView) videoView.findViewById(R.id.thumbnail);

			this.previews[0] = new PageSlot();
			this.previews[0].view = videoView;

			// The slot number is passed as the load id so that onImageLoaded finds the slot
			// through its which argument.
			previewLoader.display(0, videoThumb, videoThumbView, this);

			videoView.setOnClickListener(new GoodsDetailUrlClickListener(this, item));
		} else {
			index = 0;
			previewIndex = 0;
		}

		while (index < couter) { // 填入图片。
			ImageView thumbView = (ImageView) inflater.inflate(R.layout.market_detail_preview,
					previewPanel, false);

			this.previews[index] = new PageSlot();
			this.previews[index].view = thumbView;

			previewLoader.display(index, "http://www.store.example/repository/goods/" + id + "/"
					+ previews.get(previewIndex), thumbView, this);

			++index;
			++previewIndex;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Any pending detail load is cancelled after finishing, including when onCreate finishes
		// because no id was found.
		controller.cancelLoad();
	}

	@Override
	protected void loadData() {
		showLoading();
		// Results come back to onLoaded or onLoadError.
		controller.load(this, this, goodsId);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Cart clicks are consumed here and do not reach the base handler.
		case R.id.cart:
			break;
		case R.id.buy:
			// Buy reports result code 1 to the calling activity and closes this one.
			setResult(1);
			finish();
			break;
		default:
			super.onClick(view);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_goods_detail_page);
		findViews();

		inflater = LayoutInflater.from(this);

		iconView = (ImageView) findViewById(R.id.icon);
		nameView = (TextView) findViewById(R.id.name);
		providerView = (TextView) findViewById(R.id.provider);
		priceView = (TextView) findViewById(R.id.price);
		ageView = (TextView) findViewById(R.id.age);
		dateView = (TextView) findViewById(R.id.date);
		cartButton = (Button) findViewById(R.id.cart);
		buyButton = (Button) findViewById(R.id.buy);
		previewPanel = (LinearLayout) findViewById(R.id.preview);
		descriptionView = (TextView) findViewById(R.id.description);

		developerPanel = findViewById(R.id.developer_panel);
		developerWebpagePanel = findViewById(R.id.developer_webpage_panel);
		developerEmailPanel = findViewById(R.id.developer_email_panel);
		developerPhonePanel = findViewById(R.id.developer_phone_panel);

		developerWebpageView = (TextView) findViewById(R.id.developer_webpage);
		developerEmailView = (TextView) findViewById(R.id.developer_email);
		developerPhoneView = (TextView) findViewById(R.id.developer_phone);

		asPanel = findViewById(R.id.as_panel);
		asWebpagePanel = findViewById(R.id.as_webpage_panel);
		asPhonePanel = findViewById(R.id.as_phone_panel);

		asWebpageView = (TextView) findViewById(R.id.as_webpage);
		asPhoneView = (TextView) findViewById(R.id.as_phone);

		brochureProgress = (ProgressBar) findViewById(R.id.brochure_wait);
		brochureWebView = (WebView) findViewById(R.id.brochure);

		cartButton.setOnClickListener(this);
		buyButton.setOnClickListener(this);

		setActionBarBackground(R.drawable.market_bg_actionbar_red);
		showTitle(R.string.builtin_market_title_goods);

		// The icon loader falls back to a default app drawable; the preview loader reports each
		// finished load through onImageLoaded.
		imageLoader = new ImageLoader(getApplicationContext(),
				R.drawable.market_ic_apps_default);
		previewLoader = new CallbackImageLoader(getApplicationContext());

		// 获取参数。
		Intent intent = getIntent();
		if (intent != null) {
			// The id comes from the "id" extra first, then from the data URI's id query parameter;
			// with neither, the activity finishes at once.
			String id = intent.getStringExtra("id");
			if (id == null) {
				Uri data = intent.getData();
				if (data != null) {
					id = data.getQueryParameter("id");
				}
			}
			if (id == null) {
				finish();
			} else {
				goodsId = id;

				// 调整格式化。
				priceFormat = NumberFormat.getCurrencyInstance();
				priceFormatUs = NumberFormat.getCurrencyInstance(Locale.US);
				priceFormat.setMaximumFractionDigits(0);
				priceFormatUs.setMaximumFractionDigits(0);

				// 启用 WebView 的 JavaScript 并禁用缓存。
				WebSettings webSettings = brochureWebView.getSettings();
				// The brochure page runs with JavaScript on and always bypasses the cache.
				webSettings.setJavaScriptEnabled(true);
				webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

				// 指定处理 WebView 加载实现类。
				WebViewClient wvClient = new GoodsWebViewClient(this);
				brochureWebView.setWebViewClient(wvClient);
			}
		}
	}

	@Override
	public void onImageLoaded(int which, ImageView view, Bitmap bitmap) {
		// Callbacks for slots outside the current array, or that arrive before any previews exist,
		// are ignored.
		if (previews == null || which >= previews.length) {
			return;
		}

		// Each slot takes the panel height, with its width kept in proportion. Panel height 200
		// and a 400x300 bitmap give 200*400/300 = 266 by integer division; start holds the width
		// and end the height.
		int maxHeight = previewPanel.getHeight();
		int width = maxHeight * bitmap.getWidth() / bitmap.getHeight();
		previews[which].start = width;
		previews[which].end = maxHeight;

		// Views are added only after the last expected load, and then in slot order, so the strip
		// order does not depend on which image finishes first.
		if (++loadedPreviewCount >= previewCount) {
			for (int i = 0; i < previewCount; ++i) {
				previewPanel.addView(previews[i].view, new LinearLayout.LayoutParams(
						previews[i].start, previews[i].end));
			}
		}
	}

	@Override
	public void onLoadError(int errorCode) {
		showError(errorCode);
	}

	@Override
	public void onLoaded(GoodsItem item) {
		// The views are filled before the content is revealed.
		bindGoods(item);
		showContent();
	}
}
