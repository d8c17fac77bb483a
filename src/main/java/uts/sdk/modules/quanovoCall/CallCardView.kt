/*
 * Builds an incoming-call banner from a JSON object, reading media, avatar, name, group, faces and
 * sub. Every tap on the card or its buttons is reported through onAction as one of open, ignore,
 * reject or accept. The owner adds the view to a parent, then calls enter() to slide it down from
 * the top. leave() slides it back up and removes it. Once leave() has started, the leaving flag
 * makes act drop every later tap, so no action fires during or after the exit.
 */
package uts.sdk.modules.quanovoCall

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * The json object is read only inside init, so changing it later does not update the card.
 */
internal class CallCardView(
  var host: Activity,
  json: JSONObject,
  private val onAction: (String) -> Unit
): FrameLayout(host) {

  /**
   * Set once by leave() and never cleared, so a card that is leaving cannot become interactive
   * again.
   */
  private var leaving = false;

  /**
   * Converts dp to pixels with the current display density. For example, at density 3, dp(12f)
   * gives 36f. dpi truncates the result toward zero.
   */
  private fun dp(v: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
  }
  private fun dpi(v: Float): Int {
    return dp(v).toInt();
  }

  /**
   * Builds an oval coloured button with a 24dp glyph centred on it. The caller's layout params set
   * its size, 44dp below. Clicks go through act, so they are ignored while the card is leaving.
   */
  private fun round(color: Int, kind: String, action: String): FrameLayout {
    val button = FrameLayout(getContext());
    val bg = GradientDrawable();
    bg.setShape(GradientDrawable.OVAL);
    bg.setColor(color);
    button.setBackground(bg);
    val glyph = CallGlyph(button.getContext());
    glyph.kind = kind;
    button.addView(glyph, FrameLayout.LayoutParams(dpi(24f), dpi(24f), Gravity.CENTER));
    button.setOnClickListener { act(action) };
    return button;
  }

  private fun act(action: String): Unit {
    if (!leaving) onAction(action);
  }

  init {
    val media = json.optString("media");
    val isVideo = media == "video";
    // Looks up the system status-bar height by resource name. If the identifier is 0, 24dp is used
    // instead. For example, a 72px bar plus 6dp (18px at density 3) gives 90px of top padding,
    // which keeps the card below the status bar.
    val bar = getResources().getIdentifier("status_bar_height", "dimen", "android");
    val topPad = if (bar > 0) getResources().getDimensionPixelSize(bar) else dpi(24f);
    setPadding(dpi(12f), topPad + dpi(6f), dpi(12f), dpi(8f));
    // Without this, the card's shadow would be clipped at the padding edge. The large elevation
    // also draws this view above siblings that have a lower elevation.
    setClipToPadding(false);
    setElevation(dp(120f));

    val card = LinearLayout(getContext());
    card.setOrientation(LinearLayout.VERTICAL);
    val cardBg = GradientDrawable();
    cardBg.setCornerRadius(dp(22f));
    cardBg.setColor(Color.argb(245, 28, 28, 30));
    card.setBackground(cardBg);
    card.setElevation(dp(10f));
    card.setPadding(dpi(18f), dpi(16f), dpi(18f), dpi(16f));
    // A tap on the card body opens the call. The inner buttons have their own listeners and
    // consume their taps, so pressing them does not also send open.
    card.setClickable(true);
    card.setOnClickListener { act("open") };

    // ── 顶行：头像 + 信息 ──
    val top = LinearLayout(getContext());
    top.setOrientation(LinearLayout.HORIZONTAL);
    top.setGravity(Gravity.CENTER_VERTICAL);

    val av = ImageView(getContext());
    av.setScaleType(ImageView.ScaleType.CENTER_CROP);
    val avBg = GradientDrawable();
    avBg.setCornerRadius(dp(6f));
    avBg.setColor(Color.BLACK);
    av.setBackground(avBg);
    // Clipping to the rounded background outline gives the loaded bitmap rounded corners.
    av.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
    av.setClipToOutline(true);
    // If the URL is empty, not http, or fails to load, the black background stays in place.
    AvatarLoader.load(json.optString("avatar")) { bmp -> av.setImageBitmap(bmp) };
    val avSz = dpi(48f);
    top.addView(av, LinearLayout.LayoutParams(avSz, avSz));

    val isGroup = json.optBoolean("group", false);
    val text = LinearLayout(getContext());
    text.setOrientation(LinearLayout.VERTICAL);

    val name = TextView(getContext());
    val who = json.optString("name");
    // An empty name falls back to a default label. Group calls append an invitation suffix and
    // drop the bold style.
    name.setText((if (who.length == 0) "QuanoVo 好友" else who) + (if (isGroup) " 邀请你多人通话" else ""));
    name.setTextColor(Color.WHITE);
    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
    name.getPaint().setFakeBoldText(!isGroup);
    name.setMaxLines(1);
    name.setEllipsize(TextUtils.TruncateAt.END);
    text.addView(name);

    if (isGroup) {
      val faces = LinearLayout(getContext());
      faces.setOrientation(LinearLayout.HORIZONTAL);
      faces.setGravity(Gravity.CENTER_VERTICAL);
      val arr = json.optJSONArray("faces");
      if (arr !== null) {
        // At most four faces are shown. For example, seven URLs give four 22dp images, each after
        // the first set 4dp from the one before.
        val n = Math.min(4, arr.length());
        for (i in 0 until n) {
          val im = ImageView(getContext());
          im.setScaleType(ImageView.ScaleType.CENTER_CROP);
          val fb = GradientDrawable();
          fb.setCornerRadius(dp(3f));
          fb.setColor(Color.argb(60, 255, 255, 255));
          im.setBackground(fb);
          im.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
          im.setClipToOutline(true);
          AvatarLoader.load(arr.optString(i)) { bmp -> im.setImageBitmap(bmp) };
          val p = LinearLayout.LayoutParams(dpi(22f), dpi(22f));
          if (i > 0) p.leftMargin = dpi(4f);
          faces.addView(im, p);
        }
      }
      val participated = TextView(getContext());
      val sub = json.optString("sub");
      // An empty sub falls back to a default participation label.
      participated.setText(if (sub.length == 0) "参与通话" else sub);
      participated.setTextColor(Color.argb(150, 255, 255, 255));
      participated.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
      val subPa = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      subPa.leftMargin = dpi(8f);
      faces.addView(participated, subPa);
      val fp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      fp.topMargin = dpi(5f);
      text.addView(faces, fp);
    } else {
      val sub = TextView(getContext());
      // Any media value other than "video", including a missing one, is treated as a voice call.
      sub.setText(if (isVideo) "邀请你视频通话" else "邀请你语音通话…");
      sub.setTextColor(Color.argb(150, 255, 255, 255));
      sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
      val p = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      p.topMargin = dpi(3f);
      text.addView(sub, p);
    }

    // A width of 0 with weight 1 gives the text column all space left beside the avatar, so a long
    // name is cut off with an ellipsis instead of growing the row.
    val tParam = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    tParam.leftMargin = dpi(12f);
    top.addView(text, tParam);
    card.addView(top);

    // ── 底行：忽略(左) · 拒接 · 接听(右) ──
    val acts = LinearLayout(getContext());
    acts.setOrientation(LinearLayout.HORIZONTAL);
    acts.setGravity(Gravity.CENTER_VERTICAL);

    // 忽略：宽度随内容的胶囊按钮
    val ign = LinearLayout(getContext());
    ign.setOrientation(LinearLayout.HORIZONTAL);
    ign.setGravity(Gravity.CENTER_VERTICAL);
    val ib = GradientDrawable();
    ib.setCornerRadius(dp(18f));
    ib.setColor(Color.argb(46, 255, 255, 255));
    ign.setBackground(ib);
    ign.setPadding(dpi(12f), 0, dpi(16f), 0);
    ign.setOnClickListener { act("ignore") };
    val ig = CallGlyph(ign.getContext());
    ig.kind = "bell_off";
    ign.addView(ig, LinearLayout.LayoutParams(dpi(18f), dpi(18f)));
    val il = TextView(ign.getContext());
    // Group calls label this button differently, but it still sends the same ignore action.
    il.setText(if (isGroup) "隐藏" else "忽略");
    il.setTextColor(Color.WHITE);
    il.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
    val ilP = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    ilP.leftMargin = dpi(6f);
    ign.addView(il, ilP);
    acts.addView(ign, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpi(36f)));

    // 伸展占位
    val spacer = View(getContext());
    // This weighted spacer takes the free width, pushing reject and accept to the right edge.
    acts.addView(spacer, LinearLayout.LayoutParams(0, 1, 1f));

    // 拒接（左圆）+ 接听（右圆），间距 20dp
    val reject = round(Color.rgb(230, 72, 66), "hangup", "reject");
    acts.addView(reject, LinearLayout.LayoutParams(dpi(44f), dpi(44f)));
    // The accept glyph matches the media type: a camera for video, a phone otherwise.
    val accept = round(Color.rgb(7, 193, 96), if (isVideo) "camera" else "phone", "accept");
    val aParam = LinearLayout.LayoutParams(dpi(44f), dpi(44f));
    aParam.leftMargin = dpi(20f);
    acts.addView(accept, aParam);

    val actsParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    actsParam.topMargin = dpi(14f);
    card.addView(acts, actsParam);

    val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    addView(card, lp);
  }

  /** 进场：从顶端外滑入（带回弹）；post 到下一帧再量高度，避免 getHeight() 为 0 */
  fun enter(): Unit {
    // The card is hidden first so it does not appear at its resting position before the posted
    // block moves it above the top.
    setAlpha(0f);
    post {
      setTranslationY(-getHeight().toFloat());
      setAlpha(1f);
      // With a tension of 0.7, the card overshoots slightly past its resting position before it
      // settles.
      animate().translationY(0f).setInterpolator(OvershootInterpolator(0.7f)).setDuration(420).start();
    };
  }

  /** 退场：向上滑出 + 淡出，结束后移除 */
  fun leave(): Unit {
    // A repeated call returns at once and does not restart the exit animation.
    if (leaving) return;
    leaving = true;
    // The card moves up by its current height while fading out. The end action then detaches it
    // from any ViewGroup parent, and any error during removal is swallowed.
    animate().translationY(-getHeight().toFloat()).alpha(0f).setDuration(220).withEndAction {
      try {
        val p = getParent();
        if (p is ViewGroup) p.removeView(this);
      } catch (e: Throwable) { }
    }.start();
  }
}
