/*
 * Shows one book's details (title, author, sizes, sound length, version date, language flags, an
 * HTML description and images) and keeps its buy and sound buttons in step with the book's status.
 * onCreateView binds the views, points the activity-scoped BookViewModel at currentBookId, and
 * subscribes to its HTML and image streams, to shop progress and to the language book list.
 * onResume, a new book list and onDataUpdated all run the same path: reload the book if needed,
 * call bindBookInfo, then call updateActionButtons. bindBookInfo sets the progress bar maximum
 * that updateActionButtons later fills, and the sound button text set by updateActionButtons
 * decides what onSoundClicked does.
 */
package ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.book.DownloadProgress;
import app.io.LanguageFlags;
import app.navigation.AppHelper;
import app.viewmodel.BookViewModel;
import app.viewmodel.LanguageViewModel;
import ru.tortatec.ifranktalesoftheeurope.R;
import ru.tortatec.ifranktalesoftheeurope.processing.BillingManager;
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.BaseActivity;
import ru.tortatec.ifranktalesoftheeurope.ui.activities.LibraryActivity;

public class BookDescriptionFragment extends BookInfoFragment {

	private ImageView aboutImage, coverImage;
	private TextView bookNameView, authorView, statusView;
	private ProgressBar progressBar;
	private Button buyButton, soundButton;
	/**
	 * Set in onCreateView; until then updateActionButtons returns without touching any view.
	 */
	private BookManager bookRepository;
	private BillingManager shopManager;
	private WebView aboutWebView;
	/**
	 * Kept across view recreations, so each new WebView gets the same client instance.
	 */
	private BookWebViewClient webViewClient = null;

	//================================================================================================================================

	private static class BookWebViewClient extends WebViewClient {
		/**
		 * Returning null from both overloads lets the WebView load every request itself; a request
		 * whose URL ends with the shop suffix also opens the books screen as a side effect.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			//noinspection RedundantIfStatement
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				if (request.getUrl().toString().endsWith("languagebook.shop"))
					BookDescriptionFragment.openBookView(view.getContext());
			return null;
		}

		/**
		 * Older overload that passes the URL as a string, used by WebViews that predate the
		 * request-object version.
		 */
		@Override
		@SuppressWarnings("deprecation")
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (url.endsWith("languagebook.shop"))
				BookDescriptionFragment.openBookView(view.getContext());
			return null;
		}
	}

	//================================================================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are looked up once here and kept in fields, so bindBookInfo and
		// updateActionButtons only work after this has run.
		View rootView = inflater.inflate(R.layout.fragment_book_description, container, false);
		bookNameView = rootView.findViewById(R.id.detail_book_name);
		authorView = rootView.findViewById(R.id.detail_book_author);
		aboutImage = rootView.findViewById(R.id.about_image);
		coverImage = rootView.findViewById(R.id.cover_image);
		buyButton = rootView.findViewById(R.id.buy_button_1);
		soundButton = rootView.findViewById(R.id.sound_button);
		progressBar = rootView.findViewById(R.id.book_dl_progress);
		statusView = rootView.findViewById(R.id.book_status_str);
		FragmentActivity activity = requireActivity();
		bookRepository = BookManager.getInstance(activity);
		shopManager = BillingManager.Companion.getInstance();
		aboutWebView = rootView.findViewById(R.id.about_web);
		if (webViewClient == null) webViewClient = new BookWebViewClient();
		aboutWebView.setWebViewClient(webViewClient);
		// Binds at once when the book was already supplied; otherwise the view stays as inflated
		// until onDataUpdated loads the book.
		if (currentBookId != null && book != null) bindBookInfo(rootView);

		// Scoped to the activity, so this BookViewModel instance is shared with other fragments of
		// the same activity.
		BookViewModel viewModel = new ViewModelProvider(activity).get(BookViewModel.class);
		// The offline flag is true only when display density is above 1.5: 2.0 gives true, 1.5
		// gives false.
		viewModel.setOffline(getResources().getDisplayMetrics().density > 1.5);
		if (currentBookId != null) viewModel.setBookId(currentBookId);

		//region Button handlers

		buyButton.setOnClickListener(view -> onBuyClicked(activity, view));
		soundButton.setOnClickListener(view -> onSoundClicked(activity, view));

		//endregion

		//region View model event handlers

		viewModel.getBookTitle().observe(getViewLifecycleOwner(), this::loadAboutHtml);
		viewModel.getAboutImage().observe(getViewLifecycleOwner(), this::setAboutImage);
		viewModel.getCoverImage().observe(getViewLifecycleOwner(), this::setCoverImage);

		//endregion

		shopManager.getProgress().observe(getViewLifecycleOwner(), this::updateActionButtons);

		// The list contents are ignored; each emission only triggers a full refresh through
		// onDataUpdated.
		new ViewModelProvider(activity).get(LanguageViewModel.class).getBooks().observe(getViewLifecycleOwner(), this::onBooksLoaded);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes on every return to the screen, since book and purchase status can change while
		// it is hidden.
		onDataUpdated(requireActivity());
	}

	//================================================================================================================================

	private static void openBookView(Context context) {
		// The WebView's context must be a BaseActivity, or the cast throws ClassCastException.
		BaseActivity activity = ((BaseActivity) context);
		Intent intent = AppHelper.getInstance().createMenuIntent(activity, R.id.books);
		// The intent targets the books menu item with a custom action, and the slide animations
		// replace the default transition.
		intent.setAction("info.ifrank.ifrankapp.intent.VIEWBOOK");
		if (activity != null) {
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}

	private void onBuyClicked(FragmentActivity activity, View v) {
		if (requireActivity() instanceof LibraryActivity) {
			((LibraryActivity) activity).BuyAndOK(v);
		}
	}

	private void onSoundClicked(FragmentActivity activity, View v) {
		if (requireActivity() instanceof LibraryActivity) {
			// The ruble sign appears only when updateActionButtons has put a price in this button,
			// so its text picks between the purchase dialog and the sound download.
			if (soundButton.getText().toString().contains("₽"))
				((LibraryActivity) activity).showPurchaseDialog();
			else
				((LibraryActivity) activity).GetSound(v);
		}
	}

	private void loadAboutHtml(String html) {
		if (aboutWebView != null)
			aboutWebView.loadDataWithBaseURL("file:///android_asset/",
				html, "text/html", "utf-8", null);
	}

	private void setAboutImage(Bitmap bmp) {
		if (aboutImage != null)
			if (bmp != null) aboutImage.setImageBitmap(bmp);
			else aboutImage.setImageResource(android.R.color.transparent);
	}

	private void setCoverImage(Bitmap bmp) {
		if (coverImage != null)
			if (bmp != null) coverImage.setImageBitmap(bmp);
			else coverImage.setImageResource(android.R.color.transparent);
	}

	private void onBooksLoaded(List books) {
		onDataUpdated(requireActivity());
	}

	@Override
	public void onDataUpdated(FragmentActivity activity) {

		// Without a book id nothing can be looked up, so the view keeps whatever it shows.
		if (currentBookId == null) return;

		BookViewModel viewModel;

		viewModel = new ViewModelProvider(activity).get(BookViewModel.class);

		// Re-applied on every refresh with the same density rule as onCreateView.
		viewModel.setOffline(activity.getResources().getDisplayMetrics().density > 1.5);
		viewModel.setBookId(currentBookId);

		View view = getView();

		// Before onCreateView or after the view is destroyed, getView returns null and only the
		// view model is updated.
		if (view != null) {
			// A missing book or one with flags -1 is fetched again; bindBookInfo treats the same
			// two cases as nothing to show.
			if (book == null || book.flags == -1) {
				book = bookRepository.getBookInfo(currentBookId);
			}
			bindBookInfo(view);

			// The current progress may still be null; updateActionButtons then counts it as 0.
			updateActionButtons(shopManager.getProgress().getValue());
		}
	}

	void bindBookInfo(View view) {
		if (book == null || book.flags == -1) {
			// The whole fragment view is hidden instead of showing empty fields.
			view.setVisibility(View.INVISIBLE);
			return;
		}
		view.setVisibility(View.VISIBLE);
		AppHelper appHelper = AppHelper.getInstance();
		// 0x200: the book still needs its sound part
		if ((bookRepository.getBookStatus(currentBookId, false) & 0x200)
			> 0 && book.soundSize > 0) {
			// The progress bar max follows what will be downloaded next: the sound size when the
			// sound part is pending, else the book size, matching the byte counts
			// updateActionButtons passes to setProgress.
			soundButton.setText(getString(R.string.get_sound_text));
			progressBar.setMax(book.soundSize);
		} else progressBar.setMax(book.size);
		bookNameView.setTypeface(appHelper.getBoldTypeface(), Typeface.BOLD);
		authorView.setTypeface(appHelper.getItalicTypeface(), Typeface.ITALIC);
		bookNameView.setText(book.title);
		authorView.setText(String.format(" %s", book.author));

		//region Book parameter texts handling

		TextView sizeLine = view.findViewById(R.id.size_line);
		TextView soundLine = view.findViewById(R.id.sound_line);
		TextView versionLine = view.findViewById(R.id.version_line);
		TextView copyrightLine = view.findViewById(R.id.copyright_line);
		TextView buyButtonView = view.findViewById(R.id.buy_button_1);

		sizeLine.setTypeface(appHelper.getDefaultTypeface(), Typeface.NORMAL);
		soundLine.setTypeface(appHelper.getDefaultTypeface(), Typeface.NORMAL);
		versionLine.setTypeface(appHelper.getDefaultTypeface(), Typeface.NORMAL);
		copyrightLine.setTypeface(appHelper.getDefaultTypeface(), Typeface.NORMAL);
		buyButtonView.setTypeface(appHelper.getDefaultTypeface(), Typeface.NORMAL);
		soundButton.setTypeface(appHelper.getDefaultTypeface(), Typeface.NORMAL);
		statusView.setTypeface(appHelper.getItalicTypeface(), Typeface.ITALIC);

		// Sizes are bytes shown in mebibytes: 3,145,728 / 1,048,576 = 3.0; adding 0.0F forces
		// float division so fractions are kept.
		String size_line = getString(R.string.book_size_line, (book.size + 0.0F) / (1024 * 1024));
		if (book.soundSize > 0)
			size_line += " " + getString(R.string.book_size_add, (book.soundSize + 0.0F) / (1024 * 1024));
		sizeLine.setText(size_line);
		// Sound duration is divided by 60, so 90 gives 1.5.
		soundLine.setText(getString(R.string.book_sound_line, (book.soundDuration + 0.0F) / 60));
		// versionDate holds seconds; multiplying by 1000L in long arithmetic avoids int overflow
		// before building the millisecond Date.
		versionLine.setText(getString(R.string.book_version_line, new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(book.versionDate * 1000L))));

		//endregion

		//region Language icons handling

		if (book.langFrom != null && book.langTo != null) {
			Resources resources = getResources();
			String packageName = view.getContext().getPackageName();
			ImageView fromLangIco = view.findViewById(R.id.book_lang_from);
			ImageView[] langIco = new ImageView[]{
				view.findViewById(R.id.book_lang_to),
				view.findViewById(R.id.book_lang_to_2),
				view.findViewById(R.id.book_lang_to_3),
				view.findViewById(R.id.book_lang_to_4),
				view.findViewById(R.id.book_lang_to_5),
			};
			String fromFlagName = "flag_" + LanguageFlags.countryCodeFor(book.langFrom);
			// Target codes are whitespace-separated; "en de fr" fills the first three icons and
			// hides the last two, and any code past the fifth is not shown.
			String[] availableCodes = book.langTo.split("\\s+");

			// getIdentifier finds the drawable by name at run time, so each code must map to a
			// drawable named flag_ plus its country code.
			fromLangIco.setImageResource(resources.getIdentifier(fromFlagName, "drawable", packageName));
			for (int j = 0; j < 5; ++j) {
				if (j < availableCodes.length && availableCodes[j] != null) {
					langIco[j].setVisibility(View.VISIBLE);
					langIco[j].setImageResource(resources.getIdentifier("flag_" + LanguageFlags.countryCodeFor(availableCodes[j]),
						"drawable", packageName));
				} else langIco[j].setVisibility(View.INVISIBLE);
			}
		}

		//endregion

		view.setTag("VIEW_FILLED_TAG");
	}

	public void updateActionButtons(Float shopLoadingProgress) {
		if (currentBookId == null || bookRepository == null) return;

		// The status is matched against exact values below; any other value, including combined
		// bits, goes to the default shop-price branch.
		int status = bookRepository.getBookStatus(currentBookId, true);

		// Branches that return keep the sound button as they set it; branches that break end with
		// the sound button hidden.
		switch (status) {
			case 512: // ready to read
				this.buyButton.setText(getString(R.string.read_button_text));
				this.buyButton.setEnabled(true);
				this.progressBar.setVisibility(View.INVISIBLE);
				this.statusView.setVisibility(View.INVISIBLE);

				//region Book sound state buttons handling

				if (book != null && book.soundSize > 0) {
					int soundDownloadFlags = bookRepository.getSoundDownloads().getSoundStatus(currentBookId);
					// The sound button appears only when neither bit of 0x21 is set; bits 4, 0x10
					// and 8 are then tested in that order, so 0x14 takes the first branch.
					if ((soundDownloadFlags & 0x21) == 0) {
						this.soundButton.setVisibility(View.VISIBLE);
						if ((soundDownloadFlags & 4) != 0) {
							this.statusView.setVisibility(View.VISIBLE);
							this.statusView.setText(getString(R.string.downloading_button_text));
							this.soundButton.setEnabled(true);
							this.soundButton.setText(getString(R.string.cancel_button_text));
							// Bytes downloaded are measured against the progress bar maximum,
							// which bindBookInfo set to the sound size.
							Long downProgress = bookRepository.getSoundDownloads().getBytesDownloaded(currentBookId);
							if (downProgress != null) {
								int downloaded = downProgress.intValue();
								// The bar stays hidden until the first byte arrives, but progress
								// is still recorded.
								if (downloaded > 0)
									this.progressBar.setVisibility(View.VISIBLE);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
									progressBar.setProgress(downloaded, true);
								else
									progressBar.setProgress(downloaded);
							}
						} else if ((soundDownloadFlags & 0x10) != 0) {
							this.statusView.setVisibility(View.INVISIBLE);
							this.soundButton.setEnabled(true);
							this.soundButton.setText(getString(R.string.get_sound_text));
						} else if ((soundDownloadFlags & 8) != 0) {
							this.statusView.setVisibility(View.VISIBLE);
							this.statusView.setText(getString(R.string.extracting_button_text));
							this.soundButton.setEnabled(false);
							this.soundButton.setText(getString(R.string.cancel_button_text));
						} else {
							this.soundButton.setEnabled(false);
							this.soundButton.setText(getString(R.string.get_sound_text));
						}
						return;
					}
				}

				//endregion

				break;
			case 4096: // extracting
				this.statusView.setText(getString(R.string.extracting_button_text));
				this.buyButton.setText(getString(R.string.wait_button_text));
				this.buyButton.setEnabled(false);
				this.progressBar.setVisibility(View.INVISIBLE);
				this.statusView.setVisibility(View.VISIBLE);
				break;
			case 32768: // free
				this.buyButton.setText(getString(R.string.book_is_free_text));
				this.buyButton.setEnabled(true);
				this.progressBar.setVisibility(View.INVISIBLE);
				this.statusView.setVisibility(View.INVISIBLE);
				break;
			case 16384: // ready to download
				this.buyButton.setText(getString(R.string.download_button_text));
				this.buyButton.setEnabled(true);
				this.progressBar.setVisibility(View.INVISIBLE);
				this.statusView.setVisibility(View.INVISIBLE);
				break;
			case 2048: // downloading
				this.statusView.setText(getString(R.string.downloading_button_text));
				this.buyButton.setText(getString(R.string.cancel_button_text));
				this.soundButton.setVisibility(View.GONE);
				// Without download info the bar is hidden rather than left at an old position.
				DownloadProgress dp = bookRepository.getDownloadInfo(currentBookId);
				if (dp != null) {
					this.progressBar.setVisibility(View.VISIBLE);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
						this.progressBar.setProgress((int) dp.bytesDownloaded, true);
					else
						this.progressBar.setProgress((int) dp.bytesDownloaded);
				} else this.progressBar.setVisibility(View.INVISIBLE);
				this.buyButton.setEnabled(true);
				this.statusView.setVisibility(View.VISIBLE);
				break;
			case 1024: // waiting for payment
				// A completed purchase shows the pending payment label, otherwise the wait label;
				// returning early keeps the sound button's previous visibility.
				if (currentBookId != null && shopManager.isPurchased(currentBookId))
					this.buyButton.setText(getString(R.string.pending_payment_button_text));
				else
					this.buyButton.setText(getString(R.string.wait_button_text));
				this.buyButton.setEnabled(false);
				this.progressBar.setVisibility(View.INVISIBLE);
				this.statusView.setVisibility(View.INVISIBLE);
				return;
			default:
				// Shop progress is a fraction; 0.42 becomes 42 for the loading text, and null
				// counts as 0.
				float progress = shopLoadingProgress != null ? shopLoadingProgress * 100 : 0;
				this.progressBar.setVisibility(View.INVISIBLE);
				this.statusView.setVisibility(View.INVISIBLE);
				soundButton.setVisibility(View.GONE);
				// The checks run in order: flag 0x80 shows the free label, then a purchase already
				// made, then loading below 100, and only then the price.
				if (book != null && (book.flags & 0x80) != 0) {
					this.buyButton.setText(getString(R.string.book_is_free_text));
					this.buyButton.setEnabled(true);
					return;
				}
				else if (currentBookId != null && shopManager.isPurchased(currentBookId))
					this.buyButton.setText(getString(R.string.pending_payment_button_text));
				else if (progress < 100)
					this.buyButton.setText(getString(R.string.shop_is_loading_text, progress));
				else {
					if (currentBookId != null) {
						String formatted = shopManager.getFormattedPrice(currentBookId);
						if (formatted != null) {
							// Only on Lollipop and later are the ruble abbreviations in both cases
							// replaced with the ruble sign.
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
								formatted = formatted.replace("руб", "₽").replace("РУБ", "₽")
									.replace("rub", "₽").replace("RUB", "₽");
							this.buyButton.setText(formatted);
							this.buyButton.setEnabled(true);
							// When billing is ready the second button shows a separate price with
							// two decimals and the ruble sign, which makes onSoundClicked open the
							// purchase dialog.
							if (BillingManager.Companion.getInstance().isReady()) {
								soundButton.setVisibility(View.VISIBLE);
								soundButton.setText(String.format(Locale.getDefault(), "%.2f ₽\nQIWI",
									BillingManager.Companion.getInstance().getPrice(currentBookId)));
							} else {
								soundButton.setVisibility(View.GONE);
								soundButton.setText(getString(R.string.get_sound_text));
							}
							return;
						} else this.buyButton.setText(getString(R.string.shop_is_loading_text, 0f));
					} else this.buyButton.setText(getString(R.string.shop_is_loading_text, progress));
				}
				// Every loading or pending label leaves the buy button disabled.
				this.buyButton.setEnabled(false);
				break;
		}

		soundButton.setVisibility(View.GONE);
	}

}
