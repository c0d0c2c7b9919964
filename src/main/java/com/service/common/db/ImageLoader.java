/*
 * Loads bitmaps for image views off the UI thread, from image files, PDF files or contact strings,
 * and keeps them in a size-bounded, access-ordered memory cache. A display call records in a weak
 * map which url each view now wants, then shows a cached bitmap at once, or clears the view (or
 * shows the contact placeholder) and submits an ImageLoadTask to a five-thread pool. The task
 * decodes and caches, then posts a BitmapDisplayer to the Handler. Both stages check the weak map
 * again and drop the result if the view has since been bound to another url, which handles
 * recycled list rows.
 */
package com.service.common.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;

import com.service.common.ColorRes;
import com.service.common.CommonHelper;
import com.service.common.DrawableRes;
import com.service.common.StringRes;
import com.service.common.file.FileExportUtils;
import com.service.common.widgets.ButtonContact;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	/**
	 * Background job: the reuse check runs before decoding to skip the work, and again after
	 * caching, so a late result for a recycled view is stored but not shown.
	 */
	private class ImageLoadTask implements Runnable {
		private ImageRequest request;

		ImageLoadTask(ImageRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			try {
				if (isViewReused(request)) {
					return;
				}

				Bitmap bmp = decodeRequest(request);

				// A null bitmap is stored too and adds no size; get then returns null for it, so
				// the next display submits another load.
				memoryCache.put(request.url, bmp);

				if (isViewReused(request)) {
					return;
				}

				BitmapDisplayer bd = new BitmapDisplayer(bmp, request);
				handler.post(bd);

			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	/**
	 * One pending load: url is both the cache key and the value compared in imageViews; a non-null
	 * contactKey sends decoding down the contact path and sets the contact placeholder.
	 */
	private class ImageRequest {
		public String url;
		public ImageView imageView;
		public int placeholderRes;
		public String contactKey;

		public ImageRequest(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
			this.placeholderRes = 0;
		}

		public ImageRequest(String contactKey, String url, ImageView imageView) {
			this.contactKey = contactKey;
			this.url = url;
			this.imageView = imageView;
			this.placeholderRes = DrawableRes.contactPlaceholder;
		}
	}

	/**
	 * Runs on the Handler's thread; a null bitmap shows placeholderRes, or clears the view when
	 * that is 0.
	 */
	private class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageRequest request;

		public BitmapDisplayer(Bitmap b, ImageRequest request) {
			this.bitmap = b;
			this.request = request;
		}

		@Override
		public void run() {

			if (isViewReused(request)) {
				return;
			}

			if (bitmap != null) {
				this.request.imageView.setImageBitmap(this.bitmap);
			} else {
				int id = this.request.placeholderRes;
				ImageView imageView = this.request.imageView;

				if (id == 0) {
					imageView.setImageBitmap(null);
				} else {
					imageView.setImageResource(id);
				}
			}
		}
	}

	/**
	 * LRU bitmap cache bounded by an estimated byte total; the LinkedHashMap is built in access
	 * order, so each get or put moves that key to the end of iteration.
	 */
	class MemoryCache {
		private long maxSize = 1000000;

		private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));

		/**
		 * Running sum of sizeOf over all cached values, kept in step by put, trimToSize and clear.
		 */
		private long size = 0;

		public MemoryCache() {
			// use 25% of available heap size
			setMaxSize(Runtime.getRuntime().maxMemory() / 4);
		}

		public void setMaxSize(long i) {
			maxSize = i;

			Log.i("MemoryCache", "MemoryCache will use up to " + maxSize / 1024. / 1024. + "MB");
		}

		/**
		 * Called from put while it holds the cache lock, which guards iterating the synchronized
		 * map. Example: maxSize 100, entries A=60 then B=50 with A least recently used, size 110:
		 * A is removed, size drops to 50 and the loop stops.
		 */
		private void trimToSize() {
			Log.i("MemoryCache", "cache size=" + size + " length=" + cache.size());

			if (size > maxSize) {
				// least recently accessed item will be the first one iterated
				Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Bitmap> entry = iter.next();
					size -= sizeOf(entry.getValue());
					iter.remove();

					if (size <= maxSize)
						break;
				}

				Log.i("MemoryCache", "Clean cache. New size " + cache.size());
			}
		}

		public void clear() {
			try {
				// NullPointerException sometimes happen here
				synchronized (cache) {
					cache.clear();
					size = 0;
				}
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}
		}

		public Bitmap get(String id) {
			try {
				if (!cache.containsKey(id))
					return null;
				return cache.get(id);
			} catch (NullPointerException ex) {
				// NullPointerException sometimes happen here
				ex.printStackTrace();
				return null;
			}
		}

		/**
		 * Estimated byte size as bytes per row times rows; a 70x70 ARGB_8888 bitmap gives 280 * 70
		 * = 19600.
		 */
		long sizeOf(Bitmap bitmap) {
			if (bitmap == null)
				return 0;

			return bitmap.getRowBytes() * bitmap.getHeight();
		}

		/**
		 * Replacing a key first subtracts the old bitmap's size, so size stays equal to the sum
		 * over current values.
		 */
		public void put(String id, Bitmap bitmap) {
			try {
				synchronized (cache) {
					if (cache.containsKey(id))
						size -= sizeOf(cache.get(id));
					cache.put(id, bitmap);
					size += sizeOf(bitmap);
					trimToSize();
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	private MemoryCache memoryCache = new MemoryCache();

	/**
	 * Latest url or data requested for each view; weak keys let unreferenced views drop out.
	 * Worker threads and the UI thread both read it, hence the synchronized wrapper.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private ExecutorService executor;

	/**
	 * A Handler built without a looper binds to the constructing thread's looper, so the loader
	 * has to be created on the main thread for BitmapDisplayer to touch views there.
	 */
	private Handler handler = new Handler(); // handler to display images
												// in UI thread

	private Context context;

	/**
	 * Target edge in pixels for downsampled decodes; the second constructor replaces it with a
	 * dimension resource.
	 */
	private int thumbnailSize = 70;

	public ImageLoader(Context context) {
		this.context = context;
		executor = Executors.newFixedThreadPool(5);
	}

	public ImageLoader(Context context, int thumbnailSizeId) {
		this(context);
		this.thumbnailSize = (int) context.getResources().getDimension(thumbnailSizeId);
	}

	/**
	 * Contact badges are keyed by data, not contactUri: data is both the cache key and the value
	 * isViewReused compares.
	 */
	private void loadContactBadge(QuickContactBadge imageView, String contactUri, String data) {
		imageViews.put(imageView, data);
		imageView.setMode(ContactsContract.QuickContact.MODE_MEDIUM);

		imageView.assignContactUri(CommonHelper.parseUriOrNull(contactUri));

		Bitmap bitmap = memoryCache.get(data);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			ImageRequest p = new ImageRequest(contactUri, data, imageView);
			executor.submit(new ImageLoadTask(p));

			imageView.setImageResource(DrawableRes.contactPlaceholder);
		}
	}

	private void clearMemory() {
		memoryCache.clear();
	}

	/**
	 * Plain requests decode the file at url with stackPages true, which turns on downsampling to
	 * thumbnailSize; contact requests go through ButtonContact. On OutOfMemoryError the whole
	 * cache is cleared and null is returned.
	 */
	private Bitmap decodeRequest(ImageRequest imageRequest) {
		try {
			if (imageRequest.contactKey == null) {
				return decodeFile(context, imageRequest.url, true, thumbnailSize);
			}

			return ButtonContact.loadCircleBitmapFromString(context, imageRequest.url);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			memoryCache.clear();
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return null;
	}


	/**
	 * Renders each page into its own bitmap. With stackPages, pages are downsampled toward size
	 * and rendered for display, and several pages are drawn top to bottom into one bitmap as wide
	 * as the widest page. Otherwise pages stay full size, are rendered for print, and only the
	 * first is returned. The descriptor and renderer are closed in the finally block.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static Bitmap decodePdf(Context context, String path, boolean stackPages, int size)
	{
		Bitmap bmp = null;
		ParcelFileDescriptor fileDescriptor = null;
		PdfRenderer renderer = null;

		try {
			fileDescriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(fileDescriptor);


			int renderMode = stackPages ? PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY : PdfRenderer.Page.RENDER_MODE_FOR_PRINT;

			List<Bitmap> anotherBmp = new ArrayList<>();
			int pageCount = renderer.getPageCount();

			int totalWidth = 0, totalHeight = 0;
			for(int i=0; i<pageCount; i++) {
				PdfRenderer.Page page = renderer.openPage(i);

				// Example: a 612x792 page with size 70 has halves 306x396, which allow samples 2,
				// 4 and 8 before 306/16 falls under 70, so the page becomes a 76x99 bitmap.
				int sample = stackPages ? computeSampleSize(page.getWidth(), page.getHeight(), size, size) : 1;
				int bmpWidth = page.getWidth() / sample;
				int bmpHeight = page.getHeight() / sample;

				Bitmap cp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
				page.render(cp, null, null, renderMode);
				anotherBmp.add(cp);

				totalHeight+=bmpHeight;
				if(totalWidth<bmpWidth) totalWidth = bmpWidth;

				page.close();
			}

			if(pageCount>1 && stackPages) {
				int drawTop=0;

				bmp = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);

				Paint rectPaint = new Paint();
				rectPaint.setAntiAlias(true);
				rectPaint.setStrokeWidth(CommonHelper.dpToPxFloat(context, 2.0F));
				rectPaint.setColor(CommonHelper.getColorCompat(context, ColorRes.pageSeparator));
				rectPaint.setStyle(Paint.Style.STROKE);

				// stack the pages vertically, with a line between them
				for(Bitmap cp: anotherBmp) {
					canvas.drawBitmap(cp, 0, drawTop, null);
					// No line above the first page; each later page gets one along its top edge.
					if(drawTop>0) canvas.drawLine(0, drawTop, totalWidth, drawTop, rectPaint);
					drawTop+=cp.getHeight();
				}
			} else {
				bmp = anotherBmp.get(0);
			}

			anotherBmp.clear();

		} catch (OutOfMemoryError err) {
			ErrorHandler.showMessage(context, StringRes.outOfMemory);
		} catch (Error err) {
			ErrorHandler.handleError(err, context);
		} catch (Exception e) {
			ErrorHandler.handleError(e, context);
		} finally {
			FileExportUtils.closeQuietly(fileDescriptor);
			if (renderer != null) {
				renderer.close();
			}
		}

		return bmp;
	}

	/**
	 * Dispatches by file type and API level: PDFs need Lollipop or later and otherwise give null,
	 * and other files use ImageDecoder from P on and BitmapFactory before that. stackPages
	 * switches downsampling on in the PDF and ImageDecoder paths, while BitmapFactory always
	 * samples to previewWidth.
	 */
	public static Bitmap decodeFile(Context context, String path, boolean stackPages, int previewWidth) {
		if(FileExportUtils.isPdfPath(path)) {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
				return decodePdf(context, path, stackPages, previewWidth);
			} else {
				return null;
			}
		} else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
			return decodeImageDecoder(context, path, stackPages, previewWidth);
		} else return decodeBitmapFactory(context, path, stackPages, previewWidth);
	}

	@TargetApi(Build.VERSION_CODES.P)
	private static Bitmap decodeImageDecoder(Context context, String path, final boolean stackPages, final int previewWidth) {
		Bitmap bitmap = null;
		try {
			if(!StringUtils.isEmpty(path)) {
				final File imageFile = new File(path);
				// A missing or zero-length file is skipped and the method returns null.
				if(imageFile.exists() && imageFile.length() > 0) {
					ImageDecoder.Source ds = ImageDecoder.createSource(imageFile);
					ImageDecoder.OnHeaderDecodedListener onHeaderDecodedListener;

					if(stackPages) {
						onHeaderDecodedListener = new ImageDecoder.OnHeaderDecodedListener() {
							@Override
							public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
								int width = info.getSize().getWidth();
								int height = info.getSize().getHeight();
								// The sample size is chosen from the header before the pixels are
								// decoded, so the decoder produces the reduced size directly.
								decoder.setTargetSampleSize(computeSampleSize(width, height, previewWidth, previewWidth));
							}
						};
						bitmap = ImageDecoder.decodeBitmap(ds, onHeaderDecodedListener);
					} else {
						bitmap = ImageDecoder.decodeBitmap(ds);
					}
				}
			}

		} catch (OutOfMemoryError err) {
			ErrorHandler.showMessage(context, StringRes.outOfMemory);
		} catch (Error err) {
			ErrorHandler.handleError(err, context);
		} catch (Exception e) {
			ErrorHandler.handleError(e, context);
		}

		return bitmap;
	}

	private static Bitmap decodeBitmapFactory(Context context, String path, boolean stackPages, int previewWidth) {
		Bitmap bitmap = null;
		try {
			if (!StringUtils.isEmpty(path)) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// This pass allocates no pixels and only fills outWidth and outHeight, which pick
				// inSampleSize for the second pass.
				opts.inJustDecodeBounds = true;
				// read only the image bounds
				BitmapFactory.decodeFile(path, opts);

				BitmapFactory.Options optsLast = createSampledOptions(opts, previewWidth);
				bitmap = BitmapFactory.decodeFile(path, optsLast);
			}

		} catch (OutOfMemoryError err) {
			ErrorHandler.showMessage(context, StringRes.outOfMemory);
		} catch (Error err) {
			ErrorHandler.handleError(err, context);
		} catch (Exception e) {
			ErrorHandler.handleError(e, context);
		}

		return bitmap;
	}

	private static BitmapFactory.Options createSampledOptions(BitmapFactory.Options opts, int maxSize) {
		return createSampledOptionsWH(opts, maxSize, maxSize);
	}

	private static BitmapFactory.Options createSampledOptionsWH(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
		BitmapFactory.Options optsLast = new BitmapFactory.Options();
		optsLast.inSampleSize = computeSampleSize(opts.outWidth, opts.outHeight, reqWidth, reqHeight);
		return optsLast;
	}

	/**
	 * Doubles the sample while both halves of the original, divided by it, still reach the
	 * request. Example: 1000x800 to 70x70 has halves 500x400, which allow 2, 4 and 8 before 500/16
	 * = 31 stops, so the result is 8 and a 125x100 image. A non-positive request, or an image
	 * already within bounds, gives 1.
	 */
	private static int computeSampleSize(int orgWidth, int orgHeight, int reqWidth, int reqHeight) {
		int inSampleSize = 1;

		if (reqWidth > 0 && reqHeight>0 && (orgHeight > reqHeight || orgWidth > reqWidth)) {
			final int halfHeight = orgHeight / 2;
			final int halfWidth = orgWidth / 2;

			// Calculate the largest inSampleSize value that is a power of 2
			// and keeps both height and width larger than the destinations
			// reqWidth.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Binding comes before the cache lookup, so a task still running for an earlier url sees the
	 * new value and discards its result.
	 */
	public void displayImage(String url, ImageView imageView) {
		bindImageView(url, imageView);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			ImageRequest sic = new ImageRequest(url, imageView);
			executor.submit(new ImageLoadTask(sic));

			// Clears the old picture, so a recycled view shows nothing until this task's displayer
			// runs.
			imageView.setImageBitmap(null);
		}
	}

	public void displayContactBadge(View imageView, String contactUri, String data) {
		// The cast requires a QuickContactBadge; any other view throws ClassCastException.
		loadContactBadge((QuickContactBadge) imageView, contactUri, data);
	}

	public void bindImageView(String url, ImageView imageView) {
		imageViews.put(imageView, url);
	}

	/**
	 * Emptying the map makes every pending task see its view as reused, so nothing already in
	 * flight is displayed.
	 */
	public void clearAll() {
		imageViews.clear();
		clearMemory();
	}

	/**
	 * True when the view is now unbound or bound to a different url, compared by string equality.
	 */
	boolean isViewReused(ImageRequest photoToLoad) {
		String tag = imageViews.get(photoToLoad.imageView);
		return tag == null || !tag.equals(photoToLoad.url);
	}
}
