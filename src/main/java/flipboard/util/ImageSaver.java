/*
 * Saves the largest image of a feed item to the public Downloads folder and tells the user how it
 * went. checkPermissionAndSave asks for storage write permission and then calls saveImage.
 * saveImage submits a usage event, shows a progress dialog tagged "saving_image" and fetches the
 * image only from the content cache's local copy. On the io scheduler the body is written to a new
 * file and registered with the media store. Back on the main thread, a notification with view and
 * share actions is posted, the dialog is dismissed by its tag and a toast is shown. Any error in
 * that chain dismisses the dialog and offers a retry that runs saveImage again.
 */
package flipboard.util;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import flipboard.activities.FlipboardActivity;
import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.gui.dialog.BaseDialogFragment;
import flipboard.gui.dialog.PickerDialog;
import flipboard.gui.dialog.PickerDialogListener;
import flipboard.gui.dialog.ProgressDialog;
import flipboard.gui.section.FeedItemTextFormatter;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.events.NoopSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageTracker;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.Okio;
import okio.Sink;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ImageSaver {
    public static Log2 log = Log2.getLogger("imageSave");

    /**
     * The save starts only when the permission result is true; a denial shows a failure toast and
     * nothing else.
     */
    public static void checkPermissionAndSave(final FlipboardActivity activity, final FeedItem item, final Section section) {
        activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new NoopSubscriber<Boolean>() {
            @Override
            public void onNext(Boolean isSuccess) {
                if (isSuccess) {
                    saveImage(activity, item, section);
                } else {
                    activity.getToaster().show(R.drawable.progress_fail,
                            activity.getString(R.string.save_image_failed));
                }
            }
        });
    }

    static void saveImage(final FlipboardActivity activity, final FeedItem item, final Section section) {
        // Items that cannot be saved are counted as an unwanted event and stop here, before any
        // dialog or download.
        if (!item.canSaveImage()) {
            UsageTracker.trackEvent(UsageEvent.EventAction.unwanted, "try_save_invalid_image");
            return;
        }
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general);
        // The section is optional: with null, the event carries no section id.
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.getMeta().getRemoteid());
        }
        event.set(UsageEvent.CommonEventData.item_id, item.getIdString())
                .set(UsageEvent.CommonEventData.item_type, item.getType())
                .set(UsageEvent.CommonEventData.url, item.getSourceURL())
                .set(UsageEvent.CommonEventData.display_style, item.getDisplayStyle())
                .submit();

        final String largestUrl = item.getLargestUrl();
        // Java assertions are normally disabled on Android, so this line does not stop a null
        // value at run time.
        assert largestUrl != null;

        ProgressDialog progressDialog = new ProgressDialog();
        progressDialog.setMessage(R.string.save_image_loading);
        progressDialog.indeterminate = true;
        progressDialog.cancelable = false;
        // The dialog is shown only while the activity is active; otherwise the later lookups by
        // the same tag find nothing and skip the dismiss.
        if (activity.isActive) {
            progressDialog.show(activity.getSupportFragmentManager(), "saving_image");
        }

        Observable<ResponseBody> observable;
        // Only a locally cached copy is fetched. When the cache gives no URL for the image, or
        // fetchResponse returns no observable, the chain starts with an error and goes straight to
        // onError and the retry dialog.
        String localUrl = ContentCacheUtil.with(activity).load(largestUrl).getUrl();
        if (localUrl != null) {
            observable = HttpDownloadCache.fetchResponse(localUrl, ContentCacheUtil.getHttpClient());
            if (observable == null) {
                observable = Observable.error(new NullPointerException("url is null"));
            }
        } else {
            observable = Observable.error(new NullPointerException("url is null"));
        }

        // The body is read and written to the file off the main thread.
        observable.observeOn(Schedulers.io()).map(new Func1<ResponseBody, File>() {
            @Override
            public File call(ResponseBody responseBody) {
                File fileSave;
                try {
                    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    downloadsDir.mkdirs();
                    // The file name comes from the last path segment of the decoded original URL,
                    // not the cached copy's URL. If HttpUrl.parse returns null, the resulting
                    // NullPointerException is not an IOException and reaches onError directly.
                    HttpUrl httpUrl = HttpUrl.parse(Uri.decode(largestUrl));
                    String fileName = new File(httpUrl.pathSegments().get(httpUrl.pathSize() - 1)).getName();
                    fileSave = new File(downloadsDir, fileName);
                    // A name already in use gets the current milliseconds inserted before its
                    // extension, so "cat.jpg" becomes "cat-<millis>.jpg". Requiring dotIndex > 0
                    // keeps a leading dot from counting as an extension, so ".hidden" becomes
                    // ".hidden-<millis>". An empty last segment points at the Downloads folder
                    // itself, which exists, so that file is named "-<millis>".
                    if (fileSave.exists()) {
                        int dotIndex = fileName.lastIndexOf('.');
                        if (dotIndex > 0) {
                            fileSave = new File(downloadsDir,
                                    fileName.substring(0, dotIndex) + "-" + System.currentTimeMillis() + fileName.substring(dotIndex));
                        } else {
                            fileSave = new File(downloadsDir,
                                    fileName + "-" + System.currentTimeMillis());
                        }
                    }

                    // The body is read before the file is made, so a failed read leaves no file.
                    Buffer body = new Buffer();
                    // The whole image is held in memory before anything is written.
                    responseBody.source().readAll(body);
                    // The return value is ignored; Okio.sink opens the file for writing either way
                    // and truncates any existing content.
                    fileSave.createNewFile();
                    Sink sink = Okio.sink(fileSave);
                    try {
                        body.readAll(sink);
                    } finally {
                        sink.close();
                    }

                    // File saved, report the file to System Media Store
                    ContentValues values = new ContentValues();
                    // The title and the display name both take the item's formatted title.
                    values.put(MediaStore.Images.Media.TITLE, FeedItemTextFormatter.getTitle(item));
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, FeedItemTextFormatter.getTitle(item));
                    values.put(MediaStore.Images.Media.DESCRIPTION, item.getDescription());
                    // Objects.toString with a null default stores null when the response has no
                    // content type, instead of the text "null".
                    values.put(MediaStore.Images.Media.MIME_TYPE, java.util.Objects.toString(responseBody.contentType(), null));

                    File parentFile = fileSave.getParentFile();
                    // The bucket id is the hashCode of the lowercased parent folder path, so every
                    // image saved to this folder shares one bucket id and bucket name.
                    String path = parentFile.getAbsolutePath().toLowerCase();
                    String name = parentFile.getName().toLowerCase();
                    values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
                    values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
                    values.put(MediaStore.Images.Media.SIZE, fileSave.length());
                    // Before Android 10 the absolute path goes in the DATA column and the row is
                    // inserted directly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        values.put(MediaStore.Images.Media.DATA, fileSave.getAbsolutePath());

                        // Notify system media library to register the newly added content
                        AppInfo.getInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        // From Android 10 the media store takes no path of an existing file: the
                        // media scanner adds the file instead.
                        MediaScannerConnection.scanFile(AppInfo.getInstance(), new String[]{fileSave.getAbsolutePath()},
                                new String[]{values.getAsString(MediaStore.Images.Media.MIME_TYPE)}, null);
                    }
                    log.info("Image saved to %s", fileSave.getAbsoluteFile());
                } catch (IOException e) {
                    // An IOException is logged and rethrown unchecked so Rx delivers it to
                    // onError; the finally block still closes the response body.
                    Log2.Logger.logException(e);
                    throw new RuntimeException(e);
                } finally {
                    try {
                        responseBody.close();
                    } catch (Exception e) {
                        Log2.Logger.logException(e);
                    }
                }

                // Reached only when no exception escaped, so the file passed on has been fully
                // written.
                return fileSave;
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<File>() {
                    @Override
                    public void call(File saved) {
                        // The authority comes from a string resource and must match a FileProvider
                        // whose paths cover the Downloads folder. If getUriForFile throws, the
                        // error goes to onError and the retry dialog appears even though the file
                        // was already saved.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getResources().getString(R.string.share_file_provider_authorities), saved);
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setDataAndType(uri, "image/*");
                        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Both PendingIntents use request code 0; they stay distinct because their
                        // intent actions differ, and each save updates them to the new file.
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                        PendingIntent pendingViewIntent = PendingIntent.getActivity(activity, 0, viewIntent, flags);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        PendingIntent pendingShareIntent = PendingIntent.getActivity(activity, 0, shareIntent, flags);

                        // BitmapFactory.decodeFile returns null when the file cannot be decoded,
                        // and that null reaches both picture settings below.
                        Bitmap bitmap = BitmapFactory.decodeFile(saved.getAbsolutePath());

                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Notification channels exist from Android 8 on; creating the same channel
                        // id on every save is allowed and leaves a single channel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notificationManager.createNotificationChannel(new NotificationChannel("save_image", activity.getString(R.string.save_image_to_device), NotificationManager.IMPORTANCE_DEFAULT));
                        }
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "save_image");
                        builder.setContentIntent(pendingViewIntent);
                        builder.setAutoCancel(true);
                        builder = builder.setContentTitle(activity.getString(R.string.save_image_success));
                        // Icon 0 gives the share action no icon.
                        builder.addAction(new NotificationCompat.Action(0,
                                activity.getString(R.string.share_button),
                                pendingShareIntent));
                        builder = builder.setSmallIcon(R.drawable.flipboard_status_bar);
                        builder.setColor(ContextCompat.getColor(activity, R.color.brand_red));

                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                        style.bigLargeIcon(cropToSquare(bitmap));
                        style.bigPicture(bitmap);
                        builder = builder.setStyle(style);
                        // The id is fixed, so each new save replaces the previous notification
                        // instead of adding another.
                        notificationManager.notify(522592, builder.build());
                    }
                })
                .subscribe(new NoopSubscriber<File>() {
                    @Override
                    public void onNext(File saved) {
                        // The success toast is shown even when the activity is inactive and no
                        // dialog is dismissed.
                        if (activity.isActive) {
                            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("saving_image");
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        activity.getToaster().show(R.drawable.progress_check,
                                activity.getString(R.string.save_image_success));
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // When the activity is inactive, nothing is shown and the error is
                        // dropped.
                        if (activity.isActive) {
                            BaseDialogFragment dialog = (BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("saving_image");
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            final PickerDialog failureRetryPicker = new PickerDialog();
                            failureRetryPicker.setTitle(R.string.save_image_failed);
                            failureRetryPicker.cancelable = false;
                            failureRetryPicker.setPositiveButton(R.string.retry_button);
                            failureRetryPicker.setNegativeButton(R.string.cancel_button);
                            failureRetryPicker.listener = new PickerDialogListener() {
                                @Override
                                public void onPositiveButtonClick(DialogFragment pickerDialog) {
                                    // Retry calls saveImage with the same arguments, which repeats
                                    // the usage event and progress dialog but does not ask for
                                    // permission again.
                                    saveImage(activity, item, section);
                                }
                            };
                            failureRetryPicker.show(activity.getSupportFragmentManager(), "save_failed");
                        }
                    }
                });
    }

    /**
     * Center-crops the bitmap to a square of its shorter side and scales that square down to at
     * most 512 pixels wide for the notification's large icon. For 800x1200: newWidth 800,
     * newHeight 800, cropW 0, cropH 200 and scale 512/800 = 0.64. The result is the middle 800x800
     * square shrunk to 512x512.
     */
    static Bitmap cropToSquare(Bitmap bitmap) {
        // A file that does not decode has no bitmap, so the notification shows no picture.
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = (height > width) ? width : height;
        // height - (height - width) equals width, so both branches give the shorter side.
        int newHeight = (height > width) ? height - (height - width) : height;
        int cropW = (width - height) / 2;
        // The subtraction that comes out negative is clamped to 0, so only the longer axis is
        // cropped.
        cropW = (cropW < 0) ? 0 : cropW;
        int cropH = (height - width) / 2;
        cropH = (cropH < 0) ? 0 : cropH;

        Matrix matrix = null;
        // Squares of 512 pixels or less get no matrix and keep their size.
        int targetWidth = (newWidth > 512) ? 512 : newWidth;
        if (targetWidth < newWidth) {
            float scaleWidth = ((float) targetWidth) / newWidth;
            matrix = new Matrix();
            matrix.setScale(scaleWidth, scaleWidth);
        }

        return Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight, matrix, true);
    }
}
