/*
 * Keeps a promotion download cache folder under a size cap. The static block picks the external
 * cache directory, or the internal one when external storage gives none, and creates a promote
 * subfolder there once per process. cleanUpDownloadDir hands that folder to an RxJava pipeline
 * whose onNext runs on the IO scheduler. cleanUpDir measures the folder with getDirLength and,
 * only when it has reached the cap, deletes the oldest partial downloads and then the oldest APKs
 * until the total falls to half the cap.
 */
package com.fenvabex.libpromo.utils;

import android.util.Log;

import com.fenvabex.libpromo.PromoteSDK;

import io.reactivex.Observable;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadUtils {
    private static final String TAG = "DownloadUtils";
    /**
     * The cap is 1 GiB (1,073,741,824 bytes); the int product still fits before it widens to long.
     */
    private static final long MAX_LENGTH = 1024 * 1024 * 1024;
    private static List<String> downloadQueue = new ArrayList<>();
    /**
     * Set once in the static initializer and shared by every call; getDirLength returns 0 if the
     * folder does not exist, so cleanup then stops at step 0.
     */
    private static File apkCacheFile;

    static {
        File cacheDir = PromoteSDK.getContext().getExternalCacheDir();
        if(null != cacheDir){
            apkCacheFile = new File(cacheDir.getPath()+"/promote/");
        }else {
            cacheDir = PromoteSDK.getContext().getCacheDir();
            apkCacheFile = new File(cacheDir.getPath()+"/promote/");
        }
        if(!apkCacheFile.exists()){
            apkCacheFile.mkdirs();
        }
    }

    //清理下载文件夹
    public static void cleanUpDownloadDir() {
        // observeOn moves onNext, and with it the directory scan and all deletions, onto an IO
        // thread; errors and completion are ignored.
        Observable.just(apkCacheFile)
                .observeOn(Schedulers.io())
                .subscribe(new DefaultObserver<File>() {
                    @Override
                    public void onNext(File file) {
                        Log.i(TAG, "clean up dic start. current thread '" + Thread.currentThread().getName() + "'");
                        long start = System.currentTimeMillis();
                        long currentSize = cleanUpDir(file, MAX_LENGTH);
                        long end = System.currentTimeMillis();
                        Log.i(TAG, "clean up dic end. current dic size '" + currentSize + "' use time '" + (end-start) + "ms'");
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Sorts ascending by last-modified time, so the oldest files come first in each list and are
     * deleted first.
     */
    private static class FileDateComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            return Long.compare(file1.lastModified(), file2.lastModified());
        }
    }

    /**
     * @param maxSize 单位byte
     * @return 清理完后文件夹大小
     */
    private static long cleanUpDir(File cacheDir, long maxSize) {
        final String PART_TYPE = ".apk.cache";
        final String APK_TYPE = ".apk";
        long currentSize = getDirLength(cacheDir);

        Log.d(TAG, "Step0: check dic size out.");
        // Below the cap nothing is deleted; a size exactly equal to the cap still goes on to
        // cleanup.
        if(currentSize < maxSize){
            Log.w(TAG, "cleanUpDir cancel. current size < max size");
            return currentSize;
        }

        // Deleting stops at half the cap, 512 MiB for the 1 GiB cap, which leaves room before the
        // next cleanup is needed.
        long targetSize = maxSize / 2;
        File[] fileArray = cacheDir.listFiles();
        List<File> partFiles = new ArrayList<>();
        List<File> apkFiles = new ArrayList<>();

        Log.d(TAG, "Step1: generate cache or apk list.");
        if(null != fileArray){
            for (File file : fileArray){
                if(file.isFile()){
                    String fileName = file.getName();
                    // A name ending in .apk.cache also contains .apk, so the partial check must
                    // run first or partial downloads would be taken as finished APKs; files
                    // matching neither, and subdirectories, are never deleted.
                    boolean isPartFile = fileName.contains(PART_TYPE);
                    boolean isApkFile = fileName.contains(APK_TYPE);
                    if(isPartFile){
                        partFiles.add(file);
                    }else if(isApkFile){
                        apkFiles.add(file);
                    }
                }
            }
        }

        Log.d(TAG, "Step2: execute cache files delete.");
        Collections.sort(partFiles, new FileDateComparator());
        Collections.sort(apkFiles, new FileDateComparator());
        // Size drops only when delete succeeds, and the target is checked after each file.
        // Example: a total of 1100 MiB with partial files of 300 and 400 MiB gives 800 after the
        // first and 400 after the second, which is at most 512, so 400 is returned and no APK is
        // touched.
        for(File file : partFiles){
            long fileLength = file.length();
            if(file.delete()){
                currentSize -= fileLength;
            }
            if(currentSize <= targetSize){
                return currentSize;
            }
        }
        Log.d(TAG, "Step2: execute apk files delete.");
        for(File file : apkFiles){
            long fileLength = file.length();
            if(file.delete()){
                currentSize -= fileLength;
            }
            if(currentSize <= targetSize){
                return currentSize;
            }
        }

        // Reached when every candidate was tried and the total is still above target, for example
        // because nested files or other file types make up most of it; the remaining size is
        // returned anyway.
        Log.w(TAG, "cleanUpDir failed. There may be other documents or part file delete failed.");
        return currentSize;
    }

    /**
     * 获取文件夹路径下所有文件长度
     *
     * @return 获取所有文件长度(byte)
     */
    private static long getDirLength(File cacheDir) {
        long result = 0;
        // Recurses into subdirectories, so the total covers nested files that cleanUpDir does not
        // delete.
        if(cacheDir.isDirectory() && cacheDir.exists()){
            File[] fileArray = cacheDir.listFiles();
            if(null != fileArray){
                for (File file : fileArray) {
                    if(file.isDirectory()){
                        result += getDirLength(file);
                    }else {
                        result += file.length();
                    }
                }
            }
        }
        return result;
    }
}
