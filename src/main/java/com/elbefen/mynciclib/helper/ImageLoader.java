/*
 * Shows an image in an ImageView, optionally rounded, from an http(s) address or a local file
 * path, and reports the outcome through a callback. The many setXxxImageView overloads only fill
 * in defaults and funnel into one of two setAllImageView variants, one taking a progress callback
 * and one a plain callback. Those variants check a SmartMemoryCache first, then a disk file under
 * mFilesDir/img/imgcache, and only then start a FileLoader download whose results come back as
 * Handler messages. The loadImage methods download or decode without touching any view or cache.
 */
package com.elbefen.mynciclib.helper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.elbefen.mynciclib.lib.SmartMemoryCache;

import java.io.File;

public class ImageLoader {
    /**
     * Receives the outcome of a load. The loaders here pass a null bitmap whenever isLoaded is
     * false.
     */
    public interface ImageCallBack {
        /**
         * Runs synchronously inside setAllImageView for the memory-cache, disk-cache and
         * local-file paths, but later on the Handler's thread when a download was needed.
         */
        public void imageLoaded(boolean isLoaded, String url, Bitmap bm);
    }

    /**
     * Only the progress variants of setAllImageView and loadImage forward length and progress; a
     * plain ImageCallBack never sees them.
     */
    public interface ImageProgressCallBack extends ImageCallBack {
        public void imageLength(String name, long length);

        /**
         * Both values are passed through unchanged from the download, taken from the message
         * bundle's length and progress entries or from FileProgressCallBack.
         */
        public void imageProgress(long length, long progress);
    }

    /**
     * 删除缓存图片
     *
     * @param img_hp_url 图片网址
     * @param mFilesDir  程序的内部存储地址
     * @param hashname   保存缓存文件时用于区分文件名的 hash字段
     * @return 是否执行成功
     */
    public static boolean cleanImageCache(String img_hp_url, String mFilesDir,
                                          String hashname) {
        boolean isClean = false;
        try {
            String savepath = "";
            // Builds the same path as setAllImageView, so the address and hashName must match the
            // ones used when loading; any memory-cache entry is left in place.
            if (img_hp_url.startsWith("http")) {
                savepath = mFilesDir + "/img/imgcache/"
                        + DataDispose.getStringMD5(img_hp_url)
                        + hashname + "1";
            }
            File delfile = new File(savepath);
            if (delfile.exists()) {
                // The result of delete is not checked, so isClean only tells that no exception was
                // thrown, not that the file is gone.
                delfile.delete();
            }
            isClean = true;
        } catch (Exception e) {
            e.printStackTrace();
            isClean = false;
        }
        return isClean;
    }

    /**
     * 根据url加载图片,圆角
     *
     * @param img_hp_url 要显示图片的网址或存在本地的地址
     * @param img_hp     网络和存在本地图片的显示容器
     * @param mFilesDir  程序的内部存储地址
     * @param hashname   保持图片唯一性的 hash字段,可以为null,在保存缓存文件时用于区分文件名
     */
    public static void setHashRoundImageView(String img_hp_url, ImageView img_hp,
                                             String mFilesDir, String hashname) {
        // A bare null for the last argument resolves to the ImageProgressCallBack overload,
        // because that type is more specific than ImageCallBack.
        setHashRoundImageView(img_hp_url, img_hp, mFilesDir, hashname, null, null);
    }

    /**
     * 根据url加载图片,圆角
     *
     * @param img_hp_url  要显示图片的网址或存在本地的地址
     * @param img_hp      网络和存在本地图片的显示容器
     * @param mFilesDir   程序的内部存储地址
     * @param hashname    保持图片唯一性的 hash字段,可以为null,在保存缓存文件时用于区分文件名
     * @param memoryCache 缓存到内存中的对象
     */
    public static void setHashRoundImageView(String img_hp_url, ImageView img_hp,
                                             String mFilesDir, String hashname,
                                             SmartMemoryCache memoryCache) {
        setHashRoundImageView(img_hp_url, img_hp, mFilesDir, hashname, memoryCache, null);
    }

    /**
     * 根据url加载图片,圆角
     *
     * @param img_hp_url       要显示图片的网址或存在本地的地址
     * @param img_hp           网络和存在本地图片的显示容器
     * @param mFilesDir        程序的内部存储地址
     * @param hashname         保持图片唯一性的 hash字段,可以为null,在保存缓存文件时用于区分文件名
     * @param memoryCache      缓存到内存中的对象
     * @param imageProgressCallBack 图片加载进度回调函数
     */
    public static void setHashRoundImageView(String img_hp_url, ImageView img_hp,
                                             String mFilesDir, String hashname,
                                             SmartMemoryCache memoryCache,
                                             ImageProgressCallBack imageProgressCallBack) {
        // A null hashName is concatenated by Java as the text null, so it becomes part of both the
        // cache key and the file name.
        setAllImageView(true, img_hp_url, img_hp, mFilesDir, hashname,
                memoryCache, imageProgressCallBack);
    }

    /**
     * 根据url加载图片, 圆角
     *
     * @param img_hp_url
     *            要显示图片的网址或存在本地的地址
     * @param img_hp
     *            网络和存在本地图片的显示容器
     * @param mFilesDir
     *            程序的内部存储地址
     * @param hashname
     *            保持图片唯一性的 hash字段,可以为null,在保存缓存文件时用于区分文件名
     * @param memoryCache
     *            缓存到内存中的对象
     * @param imageCallBack
     *            图片加载后的回调
     */
    public static void setHashRoundImageView(String img_hp_url,
                                             ImageView img_hp, String mFilesDir, String hashname,
                                             SmartMemoryCache memoryCache, ImageCallBack imageCallBack) {
        // Same flow as the progress overload, except that download length and progress are not
        // reported.
        setAllImageView(true, img_hp_url, img_hp, mFilesDir, hashname,
                memoryCache, imageCallBack);
    }

    /**
     * 根据url加载图片, 方形
     *
     * @param img_hp_url 要显示图片的网址或存在本地的地址
     * @param img_hp     网络和存在本地图片的显示容器
     * @param mFilesDir  程序的内部存储地址
     * @param hashname   保持图片唯一性的 hash字段,可以为null,在保存缓存文件时用于区分文件名
     */
    public static void setHashImageView(String img_hp_url, ImageView img_hp,
                                        String mFilesDir, String hashname) {
        // As with the round variant, the two nulls select the ImageProgressCallBack overload.
        setHashImageView(img_hp_url, img_hp, mFilesDir, hashname, null, null);
    }

    /**
     * 根据url加载图片, 方形
     *
     * @param img_hp_url  要显示图片的网址或存在本地的地址
     * @param img_hp      网络和存在本地图片的显示容器
     * @param mFilesDir   程序的内部存储地址
     * @param hashname    保持图片唯一性的 hash字段,可以为null,在保存缓存文件时用于区分文件名
     * @param memoryCache 缓存到内存中的对象
     */
    public static void setHashImageView(String img_hp_url, ImageView img_hp,
                                        String mFilesDir, String hashname,
                                        SmartMemoryCache memoryCache) {
        setHashImageView(img_hp_url, img_hp, mFilesDir, hashname, memoryCache, null);
    }

    /**
     * 根据url加载图片, 方形
     *
     * @param img_hp_url       要显示图片的网址或存在本地的地址
     * @param img_hp           网络和存在本地图片的显示容器
     * @param mFilesDir        程序的内部存储地址
     * @param hashname         保持图片唯一性的 hash字段,可以为null,在保存缓存文件时用于区分文件名
     * @param memoryCache      缓存到内存中的对象
     * @param imageProgressCallBack 图片加载进度回调函数
     */
    public static void setHashImageView(String img_hp_url, ImageView img_hp,
                                        String mFilesDir, String hashname,
                                        SmartMemoryCache memoryCache,
                                        ImageProgressCallBack imageProgressCallBack) {
        setAllImageView(false, img_hp_url, img_hp, mFilesDir, hashname,
                memoryCache, imageProgressCallBack);
    }

    /**
     * 根据url加载图片, 方形
     *
     * @param imgUrl
     *            要显示图片的网址或存在本地的地址
     * @param img_hp
     *            网络和存在本地图片的显示容器
     * @param mFilesDir
     *            程序的内部存储地址
     * @param hashname
     *            保持图片唯一性的 hash字段,可以为null,在保存缓存文件时用于区分文件名
     * @param memoryCache
     *            缓存到内存中的对象
     * @param imageCallBack
     *            图片加载后的回调
     */
    public static void setHashImageView(String imgUrl, ImageView img_hp,
                                        String mFilesDir, String hashname,
                                        SmartMemoryCache memoryCache, ImageCallBack imageCallBack) {
        setAllImageView(false, imgUrl, img_hp, mFilesDir, hashname,
                memoryCache, imageCallBack);
    }

    /**
     * 根据url加载图片, 圆角
     *
     * @param img_hp_url 要显示图片的网址或存在本地的地址
     * @param img_hp     网络和存在本地图片的显示容器
     * @param mFilesDir  程序的内部存储地址
     */
    public static void setRoundImageView(String img_hp_url, ImageView img_hp,
                                         String mFilesDir) {
        // The trailing null selects the ImageProgressCallBack overload of setRoundImageView.
        setRoundImageView(img_hp_url, img_hp, mFilesDir, null, null);
    }

    /**
     * 根据url加载图片, 圆角
     *
     * @param img_hp_url  要显示图片的网址或存在本地的地址
     * @param img_hp      网络和存在本地图片的显示容器
     * @param mFilesDir   程序的内部存储地址
     * @param memoryCache 缓存到内存中的对象
     */
    public static void setRoundImageView(String img_hp_url, ImageView img_hp,
                                         String mFilesDir, SmartMemoryCache memoryCache) {
        setRoundImageView(img_hp_url, img_hp, mFilesDir, memoryCache, null);
    }

    /**
     * 根据url加载图片, 圆角
     *
     * @param img_hp_url       要显示图片的网址或存在本地的地址
     * @param img_hp           网络和存在本地图片的显示容器
     * @param mFilesDir        程序的内部存储地址
     * @param memoryCache      缓存到内存中的对象
     * @param imageProgressCallBack 图片加载进度回调函数
     */
    public static void setRoundImageView(String img_hp_url, ImageView img_hp,
                                         String mFilesDir, SmartMemoryCache memoryCache,
                                         ImageProgressCallBack imageProgressCallBack) {
        // Passes a fixed empty hashName, so these calls share memory-cache entries and cache files
        // with the Hash variants when those are also given an empty hashName.
        setAllImageView(true, img_hp_url, img_hp, mFilesDir, "",
                memoryCache, imageProgressCallBack);
    }

    /**
     * 根据url加载图片, 圆角
     *
     * @param img_hp_url
     *            要显示图片的网址或存在本地的地址
     * @param img_hp
     *            网络和存在本地图片的显示容器
     * @param mFilesDir
     *            程序的内部存储地址
     * @param memoryCache
     *            缓存到内存中的对象
     * @param imageCallBack
     *            图片加载后的回调
     */
    public static void setRoundImageView(String img_hp_url, ImageView img_hp,
                                         String mFilesDir, SmartMemoryCache memoryCache,
                                         ImageCallBack imageCallBack) {
        setAllImageView(true, img_hp_url, img_hp, mFilesDir, "",
                memoryCache, imageCallBack);
    }

    /**
     * 根据url加载图片, 方形
     *
     * @param img_hp_url 要显示图片的网址或存在本地的地址
     * @param img_hp     网络和存在本地图片的显示容器
     * @param mFilesDir  程序的内部存储地址
     */
    public static void setImageView(String img_hp_url, ImageView img_hp,
                                    String mFilesDir) {
        // The trailing null selects the ImageProgressCallBack overload of setImageView.
        setImageView(img_hp_url, img_hp, mFilesDir, null, null);
    }

    /**
     * 根据url加载图片, 方形
     *
     * @param img_hp_url  要显示图片的网址或存在本地的地址
     * @param img_hp      网络和存在本地图片的显示容器
     * @param mFilesDir   程序的内部存储地址
     * @param memoryCache 缓存到内存中的对象
     */
    public static void setImageView(String img_hp_url, ImageView img_hp,
                                    String mFilesDir, SmartMemoryCache memoryCache) {
        setImageView(img_hp_url, img_hp, mFilesDir, memoryCache, null);
    }

    /**
     * 根据url加载图片, 方形
     *
     * @param img_hp_url       要显示图片的网址或存在本地的地址
     * @param img_hp           网络和存在本地图片的显示容器
     * @param mFilesDir        程序的内部存储地址
     * @param memoryCache      缓存到内存中的对象
     * @param imageProgressCallBack 图片加载进度回调函数
     */
    public static void setImageView(String img_hp_url, ImageView img_hp,
                                    String mFilesDir, SmartMemoryCache memoryCache,
                                    ImageProgressCallBack imageProgressCallBack) {
        // The square counterpart of setRoundImageView, using the same empty hashName and therefore
        // the same cache entries as a round load of that address.
        setAllImageView(false, img_hp_url, img_hp, mFilesDir, "",
                memoryCache, imageProgressCallBack);
    }

    /**
     * 根据url加载图片, 方形
     *
     * @param img_hp_url
     *            要显示图片的网址或存在本地的地址
     * @param img_hp
     *            网络和存在本地图片的显示容器
     * @param mFilesDir
     *            程序的内部存储地址
     * @param memoryCache
     *            缓存到内存中的对象
     * @param imageCallBack
     *            图片加载后的回调
     */
    public static void setImageView(String img_hp_url, ImageView img_hp,
                                    String mFilesDir, SmartMemoryCache memoryCache,
                                    ImageCallBack imageCallBack) {
        setAllImageView(false, img_hp_url, img_hp, mFilesDir, "",
                memoryCache, imageCallBack);
    }

    /** Shows the bitmap, rounded when isRound; with no view the image is only reported. */
    private static void showBitmap(ImageView imageView, Bitmap bitmap, boolean isRound) {
        // Null-checking here lets loads with no view still fill the cache and run the callback.
        if (imageView != null) {
            // Only the displayed image is rounded; the bitmap passed in, which callers also cache
            // and report, stays unrounded.
            imageView.setImageBitmap(isRound ? BitmapDispose.toRoundBitmap(bitmap) : bitmap);
        }
    }

    /**
     * 具体实现根据URL加载图片
     * @param isRound true为圆角,否则为默认
     */
    public static void setAllImageView(final boolean isRound,
                                       final String imgurl,
                                       final ImageView imageView,
                                       final String mFilesDir,
                                       final String hashName,
                                       final SmartMemoryCache memoryCache,
                                       final ImageProgressCallBack imageProgressCallBack) {

        // The order of checks matters: empty address, then memory cache, then file cache, then
        // download. Every path reports through the callback unless an exception is thrown, which
        // the outer catch only prints. imageView may be null; the image is then only reported.
        try {
            // The callback gets back the null or empty address exactly as it was given.
            if (imgurl == null || imgurl.isEmpty()) {
                if (imageProgressCallBack != null) {
                    imageProgressCallBack.imageLoaded(false, imgurl, null);
                }
                return;
            }
            // The cache holds the unrounded bitmap under address + hashName, so round and square
            // views share one entry and rounding is redone on every display.
            if (memoryCache != null && memoryCache.get(imgurl + hashName) != null) {
                // The cache is asked again here, and once more for the callback, instead of
                // keeping the first result.
                showBitmap(imageView, memoryCache.get(imgurl + hashName), isRound);
                if (imageProgressCallBack != null) {
                    imageProgressCallBack.imageLoaded(true, imgurl, memoryCache.get(imgurl + hashName));
                }
                return;
            }
            // The test is case-sensitive and also matches https. Any other address is treated as a
            // local file path and is never copied into the disk cache.
            if (imgurl.startsWith("http")) {
                // For hashName "avatar" the file is mFilesDir/img/imgcache/ followed by the
                // address's MD5, then "avatar1". Round and square loads of one address therefore
                // share a file.
                final String savepath = mFilesDir + "/img/imgcache/"
                        + DataDispose.getStringMD5(imgurl)
                        + hashName + "1";
                File cacheFile = new File(savepath);
                // Only a missing file starts a download; an existing one is decoded synchronously
                // on the calling thread in the else branch.
                if (!cacheFile.exists()) {
                    // A Handler built with no Looper argument binds to the calling thread's
                    // Looper. The method must therefore be called on a thread that has one, and
                    // all message handling, including view updates, runs there.
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                switch (msg.what) {
                                    // Message 1 means the file is now at savepath; it is decoded
                                    // from disk rather than taken from the message.
                                    case 1:
                                        Bitmap bitmap = BitmapDispose.getBitmapWithWidth(savepath, 1024);
                                        // An undecodable download is deleted so that the next call
                                        // downloads again instead of finding a broken file and
                                        // failing.
                                        if (bitmap == null) {
                                            File file = new File(savepath);
                                            file.delete();
                                            if (imageProgressCallBack != null) {
                                                imageProgressCallBack.imageLoaded(false, imgurl, bitmap);
                                            }
                                        } else {
                                            // Here the callback runs before the view is set, while
                                            // the cache and local paths set the view first.
                                            if (imageProgressCallBack != null) {
                                                imageProgressCallBack.imageLoaded(true, imgurl, bitmap);
                                            }
                                            if (imageView != null) {
                                                if (isRound) {
                                                    imageView.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
                                                } else {
                                                    imageView.setImageBitmap(bitmap);
                                                }
                                                // This put sits inside the imageView check, so a
                                                // download with no view is reported but not placed
                                                // in the memory cache.
                                                if (memoryCache != null) {
                                                    memoryCache.put(imgurl + hashName, bitmap);
                                                }
                                            }
                                        }
                                        break;
                                    // Message 2 carries the file name and total length in its
                                    // bundle under the keys filename and length.
                                    case 2:
                                        if (imageProgressCallBack != null) {
                                            imageProgressCallBack.imageLength(
                                                    msg.getData().getString("filename"),
                                                    msg.getData().getLong("length")
                                            );
                                        }
                                        break;
                                    // Message 3 carries the total length and the amount received
                                    // so far.
                                    case 3:
                                        if (imageProgressCallBack != null) {
                                            imageProgressCallBack.imageProgress(
                                                    msg.getData().getLong("length"),
                                                    msg.getData().getLong("progress")
                                            );
                                        }
                                        break;
                                    // Message 4 reports failure with a null bitmap and leaves any
                                    // partial file alone.
                                    case 4:
                                        if (imageProgressCallBack != null) {
                                            imageProgressCallBack.imageLoaded(false, imgurl, null);
                                        }
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (OutOfMemoryError er) {
                                er.printStackTrace();
                            }
                        }
                    };
                    // Returns at once; every later outcome arrives as a message to the handler
                    // above.
                    new FileLoader().threadLoadFile(imgurl, savepath, handler, true);
                } else {
                    Bitmap bitmap = BitmapDispose.getBitmapWithWidth(savepath, 1024);
                    // 如果图片为空说明文件损坏,删除文件
                    if (bitmap == null) {
                        // This call reports failure; because the file is gone, the next call for
                        // this address downloads it again.
                        cacheFile.delete();
                        if (imageProgressCallBack != null) {
                            imageProgressCallBack.imageLoaded(false, imgurl, bitmap);
                        }
                    } else {
                        showBitmap(imageView, bitmap, isRound);
                        if (memoryCache != null) {
                            memoryCache.put(imgurl + hashName, bitmap);
                        }
                        if (imageProgressCallBack != null) {
                            imageProgressCallBack.imageLoaded(true, imgurl, bitmap);
                        }
                    }
                }
            } else {
                // A local file that fails to decode is not deleted, since it does not belong to
                // the cache directory.
                Bitmap bitmap = BitmapDispose.getBitmapWithWidth(imgurl, 1024);
                if (bitmap == null) {
                    if (imageProgressCallBack != null) {
                        imageProgressCallBack.imageLoaded(false, imgurl, bitmap);
                    }
                } else {
                    showBitmap(imageView, bitmap, isRound);
                    if (memoryCache != null) {
                        memoryCache.put(imgurl + hashName, bitmap);
                    }
                    if (imageProgressCallBack != null) {
                        imageProgressCallBack.imageLoaded(true, imgurl, bitmap);
                    }
                }
            }
        } catch (Exception e) {
            // Only Exceptions raised on the calling thread end up here; errors inside the handler
            // are caught there, after this method has returned.
            e.printStackTrace();
        }
    }

    /**
     * 具体实现根据URL加载图片
     * @param isRound true为圆角,否则为默认
     */
    public static void setAllImageView(final boolean isRound,
                                       final String imgurl,
                                       final ImageView imageView,
                                       final String mFilesDir,
                                       final String hashName,
                                       final SmartMemoryCache memoryCache,
                                       final ImageCallBack imageCallBack) {
        try {
            if (imgurl == null || imgurl.isEmpty()) {
                if (imageCallBack != null) {
                    imageCallBack.imageLoaded(false, imgurl, null);
                }
                return;
            }
            if (memoryCache != null && memoryCache.get(imgurl + hashName) != null) {
                showBitmap(imageView, memoryCache.get(imgurl + hashName), isRound);
                if (imageCallBack != null) {
                    imageCallBack.imageLoaded(true, imgurl, memoryCache.get(imgurl + hashName));
                }
                return;
            }
            if (imgurl.startsWith("http")) {
                // 用URL的MD5生成文件名
                final String savepath = mFilesDir + "/img/imgcache/"
                        + DataDispose.getStringMD5(imgurl)
                        + hashName + "1";
                File cacheFile = new File(savepath);
                // A cache hit skips the download and decodes the file synchronously in the else
                // branch.
                if (!cacheFile.exists()) {
                    // Bound to the calling thread's Looper, like the handler in the progress
                    // variant.
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                switch (msg.what) {
                                    case 1:
                                        Bitmap bitmap = BitmapDispose.getBitmapWithWidth(savepath, 1024);
                                        // Deleting the broken download forces a fresh download on
                                        // the next call.
                                        if (bitmap == null) {
                                            File file = new File(savepath);
                                            file.delete();
                                            if (imageCallBack != null) {
                                                imageCallBack.imageLoaded(false, imgurl, bitmap);
                                            }
                                        } else {
                                            if (imageCallBack != null) {
                                                imageCallBack.imageLoaded(true, imgurl, bitmap);
                                            }
                                            if (imageView != null) {
                                                if (isRound) {
                                                    imageView.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
                                                } else {
                                                    imageView.setImageBitmap(bitmap);
                                                }
                                                // As in the progress variant, the bitmap is cached
                                                // only when a view was supplied.
                                                if (memoryCache != null) {
                                                    memoryCache.put(imgurl + hashName, bitmap);
                                                }
                                            }
                                        }
                                        break;
                                    case 4:
                                        if (imageCallBack != null) {
                                            imageCallBack.imageLoaded(false, imgurl, null);
                                        }
                                        break;
                                }
                            } catch (Exception e) {

                            } catch (OutOfMemoryError er) {
                                er.printStackTrace();
                            }
                        }
                    };
                    // The last argument is false here and true in the progress variant; this is
                    // the only difference in how the two start a download.
                    new FileLoader().threadLoadFile(imgurl, savepath, handler, false);
                } else {
                    Bitmap bitmap = BitmapDispose.getBitmapWithWidth(savepath, 1024);
                    // 如果图片为空说明文件损坏,删除文件
                    if (bitmap == null) {
                        // The next call will download the image again, because the broken file is
                        // removed.
                        cacheFile.delete();
                        if (imageCallBack != null) {
                            imageCallBack.imageLoaded(false, imgurl, bitmap);
                        }
                    } else {
                        showBitmap(imageView, bitmap, isRound);
                        if (memoryCache != null) {
                            memoryCache.put(imgurl + hashName, bitmap);
                        }
                        if (imageCallBack != null) {
                            imageCallBack.imageLoaded(true, imgurl, bitmap);
                        }
                    }
                }
            } else {
                // A non-http address is read in place as a local path, with no disk caching.
                Bitmap bitmap = BitmapDispose.getBitmapWithWidth(imgurl, 1024);
                if (bitmap == null) {
                    if (imageCallBack != null) {
                        imageCallBack.imageLoaded(false, imgurl, bitmap);
                    }
                } else {
                    showBitmap(imageView, bitmap, isRound);
                    if (memoryCache != null) {
                        memoryCache.put(imgurl + hashName, bitmap);
                    }
                    if (imageCallBack != null) {
                        imageCallBack.imageLoaded(true, imgurl, bitmap);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 网络图片加载到本地文件
     *
     * @param imageUrl  图片网址
     * @param savepath  下载到本地的地址
     * @return 是否下载成功
     */
    public static boolean loadImage(String imageUrl, String savepath) {
        // Returns FileLoader's own success flag; nothing is decoded and no callback is involved.
        return new FileLoader().loadNetFile(imageUrl, savepath);
    }

    /**
     * 网络图片加载到本地文件
     *
     * @param imageUrl      图片网址
     * @param savepath      下载到本地的地址
     * @param imageCallBack 图片加载后的回调
     * @return 总是返回true
     */
    public static boolean loadImage(String imageUrl, String savepath,
                                    ImageCallBack imageCallBack) {
        // Unlike setAllImageView, this check ignores case, so an address starting HTTP also counts
        // as a download.
        if (imageUrl.toLowerCase().startsWith("http")) {
            // The download result arrives later through the callback, so the true returned below
            // says nothing about success.
            new FileLoader().loadNetFile(imageUrl, savepath,
                    new FileLoader.FileCallBack() {
                        @Override
                        public void fileLoaded(boolean isLoaded,
                                               String url,
                                               String filename) {
                            try {
                                if (isLoaded) {
                                    // Decodes the file name that FileLoader reports, not savepath.
                                    // If decoding yields null, isLoaded is still true.
                                    Bitmap bitmap = BitmapDispose.getBitmapWithWidth(filename, 1024);
                                    imageCallBack.imageLoaded(isLoaded, url,
                                            bitmap);
                                } else {
                                    imageCallBack.imageLoaded(isLoaded, url,
                                            null);
                                }
                            } catch (Exception e) {
                                // Exceptions are reported as a failure with a null bitmap, but an
                                // OutOfMemoryError is only printed and the callback never runs.
                                imageCallBack.imageLoaded(false, url, null);
                            } catch (OutOfMemoryError er) {
                                er.printStackTrace();
                            }
                        }
                    });
            return true;
        } else {
            // Local paths are decoded synchronously and savepath is ignored; the callback has run
            // before true is returned.
            Bitmap bitmap = BitmapDispose.getBitmapWithWidth(imageUrl, 1024);
            if (bitmap != null) {
                imageCallBack.imageLoaded(true, imageUrl, bitmap);
            } else {
                imageCallBack.imageLoaded(false, imageUrl, bitmap);
            }
            return true;
        }
    }

    /**
     * 网络图片加载到本地文件
     *
     * @param imageUrl      图片网址
     * @param savepath      下载到本地的地址
     * @param imageCallBack 带进度条返回的接口, 带进度
     * @return 总是返回true
     */
    public static boolean loadImage(String imageUrl, String savepath,
                                    ImageProgressCallBack imageCallBack) {
        if (imageUrl.toLowerCase().startsWith("http")) {
            // Adapts FileLoader's progress events to ImageProgressCallBack, forwarding each one
            // only when a callback was given.
            new FileLoader().loadNetFile(imageUrl, savepath,
                    new FileLoader.FileProgressCallBack() {
                        @Override
                        public void fileLoaded(boolean isLoaded,
                                               String url,
                                               String filename) {
                            try {
                                if (isLoaded) {
                                    // As in the plain loadImage, a file that fails to decode is
                                    // still reported with isLoaded true and a null bitmap.
                                    Bitmap bitmap = BitmapDispose.getBitmapWithWidth(filename, 1024);
                                    if (imageCallBack != null) {
                                        imageCallBack.imageLoaded(isLoaded, url,
                                                bitmap);
                                    }
                                } else {
                                    if (imageCallBack != null) {
                                        imageCallBack.imageLoaded(isLoaded, url,
                                                null);
                                    }
                                }
                            } catch (Exception e) {
                                if (imageCallBack != null) {
                                    imageCallBack.imageLoaded(false, url, null);
                                }
                            } catch (OutOfMemoryError er) {
                                er.printStackTrace();
                            }
                        }

                        @Override
                        public void fileLength(String filename, long length) {
                            if (imageCallBack != null) {
                                imageCallBack.imageLength(filename, length);
                            }
                        }

                        @Override
                        public void fileProgress(long length, long progress) {
                            if (imageCallBack != null) {
                                imageCallBack.imageProgress(length, progress);
                            }
                        }
                    });
            return true;
        } else {
            // Synchronous decode of a local path; savepath is unused here.
            Bitmap bitmap = BitmapDispose.getBitmapWithWidth(imageUrl, 1024);
            if (bitmap != null) {
                imageCallBack.imageLoaded(true, imageUrl, bitmap);
            } else {
                imageCallBack.imageLoaded(false, imageUrl, bitmap);
            }
            return true;
        }
    }

}
