/*
 * Produces thumbnail bitmaps for files in the virtual file system. createThumbnail chooses a
 * source by URI scheme and then by folder or media type: folders decode a folder.jpg child, images
 * go through createImageThumbnail2 and createThumbnailFromStream, and videos take a frame from a
 * local path or from MediaMetadataRetriever reading the file through a local HTTP server. Image
 * input is wrapped in a RewindableInputStream, so bytes read by the EXIF parse and the bounds pass
 * are buffered and replayed before the full decode continues from the source.
 */
package com.brabevo.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.util.Log;

import com.brabevo.bitmap.BitmapLoader;
import com.brabevo.service.FileServer;
import com.brabevo.util.MimeTypes;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystem;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.onedrive.OneDriveThumbnail;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

public class ThumbnailGenerator {
    public static final String TAG = ThumbnailGenerator.class.getSimpleName();

    /**
     * Returns a power-of-two sample factor from outWidth and outHeight, which a bounds-only decode
     * must already have filled. Example: 4000x3000 with a 200x200 request doubles to 8, where
     * 1500/8=187 stops the first loop; that leaves 187,500 pixels, over the cap of 160,000, so one
     * more doubling gives 16 and a 250x187 result, below the request in height.
     */
    private int calculateInSampleSize2(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        Log.d(TAG, "calculateInSampleSize(" + options + "," + reqWidth + "," + reqHeight + ")");

        // Raw height and width of image
        final int rawHeight = options.outHeight;
        final int rawWidth = options.outWidth;
        Log.d(TAG, "original width " + rawWidth + " height " + rawHeight);

        int inSampleSize = 1;
        if(rawHeight > reqHeight || rawWidth > reqWidth) {
            final int halfHeight = rawHeight / 2;
            final int halfWidth = rawWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while(((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }

            Log.d(TAG, "inSampleSize " + inSampleSize + " halfHeight " + halfHeight + " halfWidth " + halfWidth + ")");

            long totalPixels = rawWidth * rawHeight / (inSampleSize * inSampleSize);

            // Anything more than 4x the requested pixels we'll sample down further
            final long totalReqPixelsCap = reqWidth * reqHeight * 4;
            Log.d(TAG, "totalPixels " + totalPixels + " totalReqPixelsCap " + totalReqPixelsCap);

            // Each doubling halves both sides, so dividing the pixel count by 4 keeps it in step
            // with inSampleSize.
            while (totalPixels > totalReqPixelsCap) {
                totalPixels /= 4;
                // Note: inSampleSize must be a power of 2, in other words N should be 2^1, 2^2, 2^3, etc.
                inSampleSize *= 2;
            }
        }

        Log.d(TAG, "return inSampleSize " + inSampleSize + " (width " + (rawWidth / inSampleSize) + " height " + (rawHeight / inSampleSize) + ")");
        return inSampleSize;
    }

    /**
     * Scales and center-crops to exactly targetWidth x targetHeight; bit 1 of options allows
     * enlarging and bit 2 recycles the input once it is no longer needed. The incoming matrix is
     * reused only as an object, because setScale replaces its values.
     */
    private static Bitmap transformBitmap(Matrix transform, Bitmap bitmap, int targetWidth, int targetHeight, int options) {
        boolean scaleUp = (options & 1) != 0;
        boolean recycle = (options & 2) != 0;
        int deltaX = bitmap.getWidth() - targetWidth;
        int deltaY = bitmap.getHeight() - targetHeight;
        // Without scale-up, a bitmap smaller than the target in either dimension is drawn 1:1, its
        // centre placed in the middle of a new target-size bitmap: 50x200 into 96x96 takes source
        // rows 52 to 148 and puts them at x 23 to 73, leaving the sides undrawn.
        if(!scaleUp && (deltaX < 0 || deltaY < 0)) {
            Bitmap b1 = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b1);
            int deltaXHalf = Math.max(0, deltaX / 2);
            int deltaYHalf = Math.max(0, deltaY / 2);
            Rect src = new Rect(deltaXHalf, deltaYHalf, deltaXHalf + Math.min(targetWidth, bitmap.getWidth()), deltaYHalf + Math.min(targetHeight, bitmap.getHeight()));
            int dstX = (targetWidth - src.width()) / 2;
            int dstY = (targetHeight - src.height()) / 2;
            Rect dst = new Rect(dstX, dstY, targetWidth - dstX, targetHeight - dstY);
            c.drawBitmap(bitmap, src, dst, (Paint)null);
            if(recycle) {
                bitmap.recycle();
            }

            c.setBitmap((Bitmap)null);
            return b1;
        } else {
            float bitmapWidthF = (float)bitmap.getWidth();
            float bitmapHeightF = (float)bitmap.getHeight();
            float bitmapAspect = bitmapWidthF / bitmapHeightF;
            float viewAspect = (float)targetWidth / (float)targetHeight;
            // Scales by the side that keeps the other side at least as large as the target, so the
            // result covers the target before cropping; 400x300 into 96x96 uses 96/300 = 0.32,
            // giving 128x96 and a 16-pixel crop from each side. Factors from 0.9 to 1.0 skip
            // scaling and leave the excess to the crop.
            if(bitmapAspect > viewAspect) {
                float scale1 = (float)targetHeight / bitmapHeightF;
                if(scale1 < 0.9F || scale1 > 1.0F) {
                    transform.setScale(scale1, scale1);
                } else {
                    transform = null;
                }
            } else {
                float scale2 = (float)targetWidth / bitmapWidthF;
                if(scale2 < 0.9F || scale2 > 1.0F) {
                    transform.setScale(scale2, scale2);
                } else {
                    transform = null;
                }
            }

            // Without a transform the original object is kept, which the recycle checks below rely
            // on.
            Bitmap b11 = transform != null?Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, true):bitmap;
            if(recycle && b11 != bitmap) {
                bitmap.recycle();
            }

            int dx1 = Math.max(0, b11.getWidth() - targetWidth);
            int dy1 = Math.max(0, b11.getHeight() - targetHeight);
            Bitmap b2 = Bitmap.createBitmap(b11, dx1 / 2, dy1 / 2, targetWidth, targetHeight);
            // An intermediate scaled bitmap is always freed once cropped, and the original is
            // freed here only when recycling was asked for and it was not freed above; nothing is
            // freed when the crop returned the same object, since that object is the result.
            if(b2 != b11 && (recycle || b11 != bitmap)) {
                b11.recycle();
            }

            return b2;
        }
    }

    public static Bitmap resizeBitmap(Bitmap input, int targetWidth, int targetHeight, int options) {
        if(input == null) {
            return null;
        } else {
            float scale = input.getWidth() < input.getHeight()?(float)targetWidth / (float)input.getWidth():(float)targetHeight / (float)input.getHeight();
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            // OR-ing in 1 always selects the scale-and-crop branch, so small inputs are enlarged
            // rather than padded.
            Bitmap b2 = transformBitmap(m, input, targetWidth, targetHeight, options | 1);
            return b2;
        }
    }

    /**
     * Uses the EXIF embedded thumbnail when it beats the request, otherwise decodes the whole
     * image, then applies the EXIF orientation. Parsing EXIF consumes the start of the stream,
     * which stays buffered so decodeStream2 can start again from byte 0.
     */
    private Bitmap decodeExifStream2(RewindableInputStream is, int reqWidth, int reqHeight) throws IOException {
        Log.d(TAG, "decodeExifStream(" + is + "," + reqWidth + "," + reqHeight + ")");
        Bitmap bitmap = null;

        ExifInterface exif = new ExifInterface(is);
        if(exif.hasThumbnail()) {
            Log.d(TAG, "hasThumbnail");

            byte[] thumbData = exif.getThumbnail();
            // Check if thumbnail is of good quality
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, bounds);
            Log.d(TAG, "thumbnailWidth=" + bounds.outWidth + ", thumbnailHeight=" + bounds.outHeight);
            // Strictly larger in both dimensions: a 160x120 thumbnail for a 160x160 request is
            // rejected and the full image is decoded.
            if(bounds.outWidth > reqWidth && bounds.outHeight > reqHeight) {
                Log.d(TAG, "thumbnail size is good");
                bounds.inJustDecodeBounds = false;
                // bounds still holds the thumbnail's outWidth and outHeight from the bounds-only
                // decode, which calculateInSampleSize2 reads.
                bounds.inSampleSize = calculateInSampleSize2(bounds, reqWidth, reqHeight);
                bitmap = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, bounds);
            }
        }

        if(bitmap == null) {
            Log.d(TAG, "thumbnail not found or too small");
            bitmap = decodeStream2(is, reqWidth, reqHeight);
        }

        Log.d(TAG, "bitmap " + bitmap);

        if(bitmap != null) {
            Matrix matrix = null;
            // Default 0 when the tag is absent; 0 and 1 match no case and leave the bitmap
            // unchanged.
            int orientation = exif.getAttributeInt("Orientation", 0);
            switch(orientation) {
                case 2:
                    Log.d(TAG, "ORIENTATION_FLIP_HORIZONTAL");
                    matrix = new Matrix();
                    matrix.postScale(-1.0F, 1.0F);
                    break;
                case 3:
                    Log.d(TAG, "ORIENTATION_ROTATE_180");
                    matrix = new Matrix();
                    matrix.postRotate(180.0F);
                    break;
                case 4:
                    Log.d(TAG, "ORIENTATION_FLIP_VERTICAL");
                    matrix = new Matrix();
                    matrix.postScale(1.0F, -1.0F);
                    break;
                // Values 5 and 7 rotate like 6 and 8 and then mirror horizontally.
                case 5:
                    Log.d(TAG, "ORIENTATION_TRANSPOSE");
                    matrix = new Matrix();
                    matrix.setRotate(90.0F);
                    matrix.postScale(-1.0F, 1.0F);
                    break;
                case 6:
                    Log.d(TAG, "ORIENTATION_ROTATE_90");
                    matrix = new Matrix();
                    matrix.postRotate(90.0F);
                    break;
                case 7:
                    Log.d(TAG, "ORIENTATION_TRANSVERSE");
                    matrix = new Matrix();
                    matrix.setRotate(-90.0F);
                    matrix.postScale(-1.0F, 1.0F);
                    break;
                case 8:
                    Log.d(TAG, "ORIENTATION_ROTATE_270");
                    matrix = new Matrix();
                    matrix.postRotate(270.0F);
            }

            if(matrix != null) {
                Log.d(TAG, "rotate " + bitmap);
                // Filtering is off since mirrors and quarter turns map pixels one to one; for
                // values 5 to 8 width and height swap.
                Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                bitmap = bmRotated;
            }
        }

        return bitmap;
    }

    /**
     * Kind 3 is MediaStore's MICRO_KIND; the path comes from the file's URI, so only local files
     * work here.
     */
    private Bitmap videoThumbnailFromPath(FileObject file) {
        return ThumbnailUtils.createVideoThumbnail(file.getUri().getPath(), 3);
    }

    private Bitmap decodeVideo(FileObject file, int kind) throws IOException {
        Log.d("TAG", "createVideoThumbnail " + file.getUri());

        Bitmap result;
        if(file instanceof com.brabevo.vfs.provider.local.LocalFileObject) {
            result = videoThumbnailFromPath(file);
        } else {
            result = decodeVideoFrame(file, kind);
        }

        Log.d("TAG", "createVideoThumbnail " + result);
        return result;
    }

    /**
     * Two passes over the same stream: rewind2(true) returns to byte 0 and buffers everything the
     * bounds pass reads, then rewind2(false) replays those bytes and reads the rest straight from
     * the source without growing the buffer.
     */
    private Bitmap decodeStream2(RewindableInputStream is, int width, int height) {
        Log.d(TAG, "decodeStream(" + is + "," + width + "," + height + ")");

        is.rewind2(true);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // determine size
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);

        // downsample dimensions
        options.inSampleSize = calculateInSampleSize2(options, width, height);

        // decode at downsampled dimensions
        options.inJustDecodeBounds = false;

        is.rewind2(false);

        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        Log.d(TAG, "decodeStream bitmap=" + bitmap);

        Log.d(TAG, "bitmap width " + bitmap.getWidth() + " height " + bitmap.getHeight());

        return bitmap;
    }

    /**
     * Registers the file with the FileServer singleton on port 8080 under its URI path and points
     * MediaMetadataRetriever at that same path on localhost, so files without a local path can
     * still be read.
     */
    private Bitmap decodeVideoFrame(FileObject file, int kind) throws IOException {
        Uri fileUri = Uri.parse(file.getUri().toString());
        Uri localUri = (new Uri.Builder()).scheme("http").encodedAuthority("localhost:8080").path(fileUri.getPath()).build();
        FileServer httpServer = FileServer.getInstance(8080);
        httpServer.setFile(fileUri.getPath(), file, "application/octet-stream");
        Bitmap canonical = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Any failure here or in getFrameAtTime is printed and leaves canonical null, so the
            // method returns null.
            retriever.setDataSource(localUri.toString(), new HashMap());
            canonical = retriever.getFrameAtTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on every path to free the retriever; an exception from release itself is
                // ignored.
                retriever.release();
            } catch (RuntimeException ignored) {
                ;
            }

        }

        if(canonical == null) {
            return null;
        } else if(kind == 1) {
            int result = canonical.getWidth();
            int h = canonical.getHeight();
            int min = Math.max(result, h);
            if(min > 512) {
                float scale = 512.0F / (float)min;
                int w = Math.round(scale * (float)result);
                h = Math.round(scale * (float)h);
                canonical = Bitmap.createScaledBitmap(canonical, w, h, true);
            }

            return canonical;
        } else {
            Bitmap result1;
            if(kind == 3) {
                result1 = resizeBitmap(canonical, 96, 96, 2);
                return result1;
            } else {
                result1 = canonical;
                return result1;
            }
        }
    }

    /**
     * Returns the URI of the first child whose lower-cased name is folder.jpg, so Folder.JPG
     * matches too; no such child gives null.
     */
    private Uri findFolderArt(FileObject cursor) throws IOException {
        Uri albumArtUri = null;
        FileObject[] files = cursor.getChildren();
        int len = files.length;

        for(int index = 0; index < len; ++index) {
            FileObject child = files[index];
            if(child.getName().toLowerCase().equals("folder.jpg")) {
                albumArtUri = Uri.parse(child.getUri().toString());
            }

            if(albumArtUri != null) {
                break;
            }
        }

        return albumArtUri;
    }

    /**
     * Decodes the bytes getHash returns as an image; null bytes, or bytes BitmapFactory cannot
     * decode, give null.
     */
    private Bitmap decodeEmbeddedArt(FileObject cursor) throws IOException {
        byte[] data = cursor.getHash();
        Bitmap bm = data != null ? BitmapLoader.decodeByteArray(data, 0, data.length) : null;
        return bm;
    }

    private Bitmap decodeFolderArt(FileObject cursor, int width, int height) throws IOException {
        Uri albumArtUri = this.findFolderArt(cursor);
        if (albumArtUri != null) {
            FileSystem mgr = FileSystemRegistry.getFileSystem();
            FileObject file = mgr.resolve(URI.create(albumArtUri.toString()));
            return this.createImageThumbnail2(file, width, height);
        } else {
            return null;
        }
    }

    /**
     * For "drive" files, embedded art is tried first. For "onedrive" files, the thumbnail that
     * OneDriveThumbnail names is fetched. Folders use folder.jpg, and images and videos are
     * decoded. Audio and other types give null.
     */
    public Bitmap createThumbnail(FileObject file, int width, int height) throws IOException {
        Bitmap bm = null;
        // A drive file whose art decodes to null falls through to the type-based handling below.
        if(file.getUri().getScheme().equals("drive")) {
            bm = this.decodeEmbeddedArt(file);
        }

        if(file.getUri().getScheme().equals("onedrive")) {
            Uri thumbnailUri = new OneDriveThumbnail(file).getUri();
            if(thumbnailUri != null) {
                // Fetched over the network and decoded at full size, with no sampling to width and
                // height.
                bm = BitmapLoader.decodeStream(new URL(thumbnailUri.toString()).openStream());
            }
        }

        if(bm == null) {
            if(file.isFolder()) {
                bm = this.decodeFolderArt(file, width, height);
            } else {
                // The type comes from the file name alone; audio and unknown types return null,
                // and video ignores width and height.
                switch(MimeTypes.getMediaType(file.getName())) {
                    case "image":
                        bm = this.createImageThumbnail2(file, width, height);
                        break;
                    case "video":
                        bm = this.decodeVideo(file, 3);
                        break;
                    case "audio":
                    default:
                        break;
                }
            }
        }

        return bm;
    }

    /**
     * The length is narrowed to int and serves only as the stream's available() value. An
     * IOException from the EXIF path falls back to a plain two-pass decode that replays the
     * buffered bytes from 0.
     */
    public Bitmap createThumbnailFromStream(InputStream originalStream, long originalStreamLength, int width, int height) {
        Log.d(TAG, "createImageThumbnail(" + originalStream + "," + width + "," + height + ")");
        Bitmap bitmap = null;

        RewindableInputStream stream = new RewindableInputStream(originalStream, (int)originalStreamLength);
        try {
            bitmap = decodeExifStream2(stream, width, height);
        } catch (IOException e) {
            bitmap = decodeStream2(stream, width, height);
        }

        return bitmap;
    }

    public Bitmap createImageThumbnail2(FileObject file, int width, int height) throws IOException {
        Log.d(TAG, "createImageThumbnail(" + file + "," + width + "," + height + ")");

        Bitmap bitmap;
        // try-with-resources closes the source stream after decoding, even when decoding throws;
        // getLength supplies the length hint.
        try (InputStream originalStream = file.openInputStream()) {
            bitmap = createThumbnailFromStream(originalStream, file.getLength(), width, height);
        }

        return bitmap;
    }
}
