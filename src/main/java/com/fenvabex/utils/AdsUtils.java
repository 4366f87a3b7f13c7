/*
 * Static helpers for ad and game screens. They pin a banner to the top or bottom of a
 * RelativeLayout parent, look up resources by name, and build a nine-patch drawable that carries
 * the padding stored in its chunk. They also reach the activity's root views and test whether the
 * current time or date lies in configured ranges. The name-based nine-patch loader resolves an ID
 * and hands it to the ID-based loader, and the deprecated starters forward to GameUtils. The two
 * time checks share formatters declared at the end of the class.
 */
package com.fenvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fenvabex.R;
import com.fenvabex.modules.ModuleProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AdsUtils {
	private AdsUtils() {
	}

	/**
	 * activity中启动so包中的{@link com.fenvabex.AppActivity}
	 *
	 * @param activity 当前的activity
	 * @deprecated 推荐使用 {@link GameUtils#startAppActivity(Activity)}
	 */
	@Deprecated
	public static void startGameAppActivity(Activity activity) {
		GameUtils.startAppActivity(activity);
	}

	/**
	 * activity中启动so包中的{@link com.fenvabex.AppActivity}
	 *
	 * @param intentAction 未使用
	 * @deprecated 推荐使用 {@link GameUtils#startAppActivity(Activity)}
	 */
	@Deprecated
	public static void startGameAppActivity(Activity activity, Intent intentAction) {
		GameUtils.startAppActivity(activity);
	}

	/**
	 * 修改banner的对齐方式，只能顶部和底部二选一
	 *
	 * @param args 使用“,”分隔的参数，第3个参数为-1时顶部对齐，否则底部对齐
	 * @param view 需要修改位置的view
	 */
	public static void changeBannerTopOrBottomAlign(String args, View view) {
		// Example: "0,0,-1" has "-1" as its third field and aligns to the top, while "0,0,1" or a
		// string with fewer than three fields aligns to the bottom.
		String[] ary = args.split(",");
		boolean top = false;
		if (ary.length >= 3) {
			top = "-1".equals(ary[2]);
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();

		// A parent of any other layout type keeps its params unchanged, but a relayout is still
		// requested.
		if (params instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
			//默认水平居中
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			if (top) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// Clearing the opposite rule with 0 keeps a view that was placed before from being
				// aligned to both edges at once, which would stretch it to the parent's height.
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			} else {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			}

		}
		view.requestLayout();
	}

	/**
	 * 根据名称查找资源ID
	 *
	 * @param name 资源名称
	 * @param type 资源类型（比如：drawable）
	 * @return 返回resid
	 */
	public static int findResIDByName(Context ctx, String name, String type) {
		// Returns 0 when no resource of that name and type exists in this package.
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}

	/**
	 * 根据.9资源名称读取.9资源
	 *
	 * @param name 资源名称
	 * @param type 资源类型（比如：drawable）
	 * @return 是.9图时返回.9资源，否则返回null
	 */
	public static NinePatchDrawable res2NinePatchDrawable(Context ctx, String name, String type) {
		return res2NinePatchDrawable(ctx, findResIDByName(ctx, name, type));
	}

	/**
	 * 根据resid读取.9资源
	 *
	 * @param resID .9资源的id
	 * @return 读取的.9图，不是.9图时返回null
	 */
	public static NinePatchDrawable res2NinePatchDrawable(Context ctx, int resID) {
		Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), resID);
		// A failed decode leaves the chunk null instead of calling into a null bitmap, so both
		// that case and a bitmap without nine-patch data end in null.
		byte[] chunk = bitmap == null ? null : bitmap.getNinePatchChunk();
		if (NinePatch.isNinePatchChunk(chunk)) {
			Rect rect = new Rect();
			readPaddingFromChunk(chunk, rect);
			return new NinePatchDrawable(ctx.getResources(), bitmap, chunk, rect, null);
		} else {
			LogUtils.W("is not 9.png");
			return null;
		}
	}

	/**
	 * 读取.9图的左，右，上，下内边距
	 */
	private static void readPaddingFromChunk(byte[] chunk, Rect rect) {
		// The chunk is read in native byte order. The ints at byte offsets 12, 16, 20 and 24 fill
		// left, right, top and bottom, and the drawable reports them as its padding.
		ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
		rect.left = buffer.getInt(12);
		rect.right = buffer.getInt(16);
		rect.top = buffer.getInt(20);
		rect.bottom = buffer.getInt(24);
	}


	public static FrameLayout getActivityRootViewGroup(Activity activity) {
		// Assumes the content view's first child is a FrameLayout. With no child, getChildAt gives
		// null and so does this method, while any other view type fails the cast.
		ViewGroup group = (ViewGroup) activity.findViewById(android.R.id.content);
		//获取activity根布局
		return (FrameLayout) group.getChildAt(0);
	}

	public static RelativeLayout getSDKViewFrame() {
		// Null when the provider's current activity has no view with this ID.
		return  (RelativeLayout) ModuleProvider.get().getActivity().findViewById(R.id.sdk_frame);
	}

	public static boolean matchPeriod(String duration) {
		if (duration != null) {
			// Periods are separated by "|" and each has the form "HH:mm-HH:mm", for example
			// "09:00-12:00|18:00-20:00". The first period that contains the current time returns
			// true.
			String[] periods = duration.split("\\|");
			DateFormat format = PERIOD_FORMAT;
			for (String period : periods) {
				try {
					String[] bounds = period.split("\\-");
					if (bounds.length == 2) {
						// Formatting now and parsing it back drops the date, so the current time
						// is compared on the same base day as the parsed bounds. Both ends are
						// exclusive, so 09:00 itself does not match "09:00-12:00", and a period
						// whose end is earlier than its begin matches no time.
						Date curDate = format.parse(format.format(new Date()));
						Date begin = format.parse(bounds[0]);
						Date end = format.parse(bounds[1]);
						if (curDate.after(begin) && curDate.before(end)) {
							return true;
						}
					}
				} catch (Exception e) {
					// A malformed period is skipped and the remaining periods are still tried.
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public static boolean matchDay(String duration) {
		if (duration != null) {
			// Expects one range of the form "yyyy/MM/dd-yyyy/MM/dd". Unlike matchPeriod, both ends
			// are inclusive, so a range with the same day on both sides matches all of that day.
			String[] bounds = duration.split("\\-");
			if (bounds.length == 2) {
				DateFormat format = DAY_FORMAT;
				try {
					Date curDate = format.parse(format.format(new Date()));
					Date begin = format.parse(bounds[0]);
					Date end = format.parse(bounds[1]);

					boolean matchBegin = curDate.equals(begin) || curDate.after(begin);
					boolean matchEnd = curDate.equals(end) || curDate.before(end);

					if (matchBegin && matchEnd) {
						return true;
					}

				} catch (ParseException e) {
					// An unparsable bound makes the whole check false.
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Both formatters use the default time zone, so the checks follow local wall-clock time, and
	 * Locale.ROOT keeps parsing independent of the device language.
	 */
	private static final DateFormat PERIOD_FORMAT = new SimpleDateFormat("HH:mm", Locale.ROOT);
	private static final DateFormat DAY_FORMAT = new SimpleDateFormat("yyyy/MM/dd", Locale.ROOT);
}
