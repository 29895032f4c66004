/*
 * Draws a self-skinned three-page menu as a ViewGroup. Page 0 shows a status line, two entry
 * buttons and launch; page 1 shows resource-import buttons with help text; page 2 shows save
 * buttons; pages 1 and 2 share a footer back button. onLayout fits a 447-by-522 design box into
 * the padded view and stores the scale and panel origin that place(), onDraw and every child's
 * label size read. Skin loads the panel, background, button slices and two bitmap fonts from
 * locale-specific assets, and Skin.text wraps and draws labels glyph by glyph. Only the
 * page-switching buttons get listeners here; the import, export and launch buttons are
 * package-visible without listeners.
 */
package io.github.drarivan.fodder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class OriginalResourceMenu extends ViewGroup {
  private final Skin skin;
  final TextView status;
  private final TextView heading, help;
  private final Button resources, saves, back;
  final Button resourceZip, resourceFolder, exportSave,
        saveZip, saveFolder, launch;
  /**
   * Set only by showPage: 0 is the main page, 1 the resources page, and any other value takes the
   * saves branch.
   */
  private int page;
  /**
   * Written in onLayout: scale is pixels per design unit, and originX/originY is the top-left of
   * the 423-by-498 panel. All are 0 before the first layout.
   */
  private float scale, originX, originY;

  OriginalResourceMenu(Context context) {
    super(context);
    // ViewGroup skips onDraw by default, so without this the lawn and panel would never be
    // painted.
    setWillNotDraw(false);
    skin = new Skin(context);
    status = text();
    heading = text();
    help = text();
    resources = button(R.string.menu_resources, false);
    saves = button(R.string.menu_saves, false);
    resourceZip = button(R.string.btn_pick_zip, false);
    resourceFolder = button(R.string.btn_pick_dir, false);
    exportSave = button(R.string.btn_export_save, false);
    saveZip = button(R.string.btn_import_save_zip, false);
    saveFolder = button(R.string.btn_import_save_dir, false);
    launch = button(R.string.btn_launch_game, true);
    back = button(R.string.menu_back, true);
    resources.setOnClickListener(view -> showPage(1));
    saves.setOnClickListener(view -> showPage(2));
    back.setOnClickListener(view -> showPage(0));
    showPage(0);
  }

  private TextView text() {
    final var view =
        new AppCompatTextView(getContext()) {
          @Override
          protected void onDraw(Canvas canvas) {
            // Replaces TextView drawing entirely: the body font, 15 design units tall, dimmed when
            // disabled.
            skin.text(
                canvas,
                getText().toString(),
                getWidth(),
                getHeight(),
                15f * scale,
                false,
                isEnabled());
          }};
    addView(view);
    return view;
  }

  private Button button(int text, boolean footer) {
    final var view =
        new AppCompatButton(getContext()) {
          private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

          @Override
          protected void onDraw(Canvas canvas) {
            // Selected counts as pressed, so a selected button keeps its down images and lowered
            // label.
            final var pressed = isPressed() || isSelected();
            if (footer) {
              final var bitmap = pressed ? skin.footerDown : skin.footer;
              final var target = new RectF(0, 0, getWidth(), getHeight());
              canvas.drawBitmap(bitmap, null, target, paint);
            } else {
              // Three-slice button: fixed caps on both sides, stretched middle.
              final var images = pressed ? skin.down : skin.normal;
              // Caps keep their aspect ratio against the current height. For example, at 92 px
              // tall a 20 px cap draws 40 px wide, and the middle slice stretches over whatever
              // width remains.
              final var capScale = getHeight() / 46f;
              final var left = images[0].getWidth() * capScale;
              final var right = images[2].getWidth() * capScale;
              canvas.drawBitmap(images[0], null, new RectF(0, 0, left, getHeight()), paint);
              canvas.drawBitmap(
                  images[1], null, new RectF(left, 0, getWidth() - right, getHeight()), paint);
              canvas.drawBitmap(
                  images[2], null, new RectF(getWidth() - right, 0, getWidth(), getHeight()), paint);
            }
            // The save/restore pair keeps the pressed offset from leaking into later drawing on
            // this canvas.
            final var restore = canvas.save();
            // `scale` is the menu's layout scale, so pressed labels drop by one design unit.
            if (pressed) canvas.translate(0, scale);
            skin.text(
                canvas,
                getText().toString(),
                getWidth(),
                getHeight(),
                (footer ? 28f : 18f) * scale,
                true,
                isEnabled());
            canvas.restoreToCount(restore);
          }};
    // The text is set from a string resource id. Caps are turned off so the label keeps its
    // resource casing, and the background is cleared so only the skin bitmaps show.
    view.setText(text);
    view.setAllCaps(false);
    view.setBackground(null);
    view.setPadding(0, 0, 0, 0);
    addView(view);
    return view;
  }

  /**
   * Hides every child, shows the page's set, then relayouts, because place() skips GONE views and
   * newly visible views still need measuring.
   */
  void showPage(int page) {
    this.page = page;
    for (var i = 0; i < getChildCount(); ++i) getChildAt(i).setVisibility(GONE);
    if (this.page == 0) visible(status, resources, saves, launch);
    else if (this.page == 1) {
      heading.setText(R.string.menu_resources);
      help.setText(R.string.import_help);
      visible(heading, help, resourceZip, resourceFolder, back);
    } else {
      heading.setText(R.string.menu_saves);
      // The saves page reuses the heading but leaves help hidden.
      visible(heading, exportSave, saveZip, saveFolder, back);
    }
    requestLayout();
  }

  private void visible(View... views) {
    for (final var view : views) view.setVisibility(VISIBLE);
  }

  /**
   * Returns false on the main page so the caller can handle back itself; otherwise it returns to
   * page 0 and reports the event as consumed.
   */
  boolean back() {
    if (page == 0) return false;
    showPage(0);
    return true;
  }

  int page() {
    return page;
  }

  /**
   * Disables only the three page-switching buttons. Starting work forces page 0 with the working
   * status; ending it re-enables them but leaves the status text as it was.
   */
  void setWorking(boolean working) {
    resources.setEnabled(!working);
    saves.setEnabled(!working);
    back.setEnabled(!working);
    if (working) {
      showPage(0);
      status.setText(R.string.status_working);
    }
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    // Takes whatever size the parent offers, whatever the spec mode; children are measured later
    // in place().
    setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
  }

  private void place(View view, float x, float y, float width, float height) {
    if (view.getVisibility() == GONE) return;
    // Design sizes become pixels here; for example, at scale 2 a 257-wide button is measured at
    // exactly 514 px.
    final var w = Math.round(width * scale);
    final var h = Math.round(height * scale);
    view.measure(
        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    final var left = Math.round(originX + x * scale);
    final var top = Math.round(originY + y * scale);
    view.layout(left, top, left + w, top + h);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Uniform fit of the design box into the padded area. For example, 1080x1920 with no padding
    // gives min(1080/447, 1920/522) = min(2.416, 3.678) = 2.416.
    scale = Math.min(
        (getWidth() - getPaddingLeft() - getPaddingRight()) / 447f,
        (getHeight() - getPaddingTop() - getPaddingBottom()) / 522f);
    // Centres the 423-by-498 panel, which leaves 12 design units of margin inside the 447-by-522
    // box. In the example above the panel is about 1022 px wide and originX = (1080 - 1022) / 2 =
    // 29.
    originX =
        (getWidth() - 423f * scale + getPaddingLeft() - getPaddingRight()) / 2f;
    originY =
        (getHeight() - 498f * scale + getPaddingTop() - getPaddingBottom()) / 2f;

    // Coordinates are relative to the panel origin. Views on different pages share slots
    // (resourceZip and saveZip, resourceFolder and saveFolder, launch and back), which works only
    // because showPage keeps each pair apart.
    place(status, 76, 128, 267, 72);
    place(resources, 107, 223, 209, 46);
    place(saves, 107, 283, 209, 46);
    place(heading, 76, 119, 267, 35);
    place(help, 76, 157, 267, 85);
    place(resourceZip, 83, 253, 257, 46);
    place(resourceFolder, 83, 311, 257, 46);
    place(exportSave, 83, 195, 257, 46);
    place(saveZip, 83, 253, 257, 46);
    place(saveFolder, 83, 311, 257, 46);
    place(launch, 30, 381, 360, 100);
    place(back, 30, 381, 360, 100);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Cover scaling: the larger ratio makes the lawn fill the whole view, centred, with the
    // overflow on one axis drawn off-canvas.
    final var fill =
        Math.max(getWidth() / (float) skin.lawn.getWidth(), getHeight() / (float) skin.lawn.getHeight());
    final var width = skin.lawn.getWidth() * fill;
    final var height = skin.lawn.getHeight() * fill;
    canvas.drawBitmap(
        skin.lawn,
        null,
        new RectF(
            (getWidth() - width) / 2f, (getHeight() - height) / 2f,
            (getWidth() + width) / 2f, (getHeight() + height) / 2f),
        skin.paint);
    // A translucent black wash dims the lawn behind the panel.
    canvas.drawColor(0x99000000);
    canvas.drawBitmap(
        skin.panel,
        null,
        new RectF(originX, originY, originX + 423 * scale, originY + 498 * scale),
        skin.paint);
  }

  private static final class Skin {
    final Bitmap panel, lawn, footer, footerDown;
    final Bitmap[] normal = new Bitmap[3], down = new Bitmap[3];
    final Font body, button;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Context context;
    private final String directory;

    Skin(Context context) {
      this.context = context;
      final var language = context.getResources()
          .getConfiguration().getLocales().get(0).getLanguage();
      // Only language code "zh" selects the zh asset folder; every other language uses en.
      directory = "menu/" + (language.equals("zh") ? "zh/" : "en/");
      panel = bitmap("panel.png");
      lawn = bitmap("lawn.jpg");
      footer = bitmap("options_backtogamebutton0.png");
      footerDown = bitmap("options_backtogamebutton2.png");
      final var names = new String[] {"left", "middle", "right"};
      for (var i = 0; i < 3; ++i) {
        normal[i] = bitmap("button_" + names[i] + ".png");
        down[i] = bitmap("button_down_" + names[i] + ".png");
      }
      body = new Font("body_font");
      button = new Font("button_font");
    }

    Bitmap bitmap(String name) {
      // A missing asset and an undecodable image both end in IllegalStateException, so
      // constructing the menu fails instead of drawing without art.
      try (var input = context.getAssets().open(directory + name)) {
        final var bitmap = BitmapFactory.decodeStream(input);
        if (bitmap == null) throw new IOException("Invalid menu image: " + name);
        return bitmap;
      } catch (IOException e) {
        throw new IllegalStateException("Original menu assets missing", e);
      }
    }

    /**
     * Wraps text to the box width and centres it in both directions. size is the pixel line
     * height; plain selects the button font without tint, otherwise the body font is tinted.
     */
    void text(
        Canvas canvas,
        String text,
        int width,
        int height,
        float size,
        boolean plain,
        boolean enabled) {
      final var font = plain ? button : body;
      // Converts font units to pixels; for example, size 36 with a font height of 24 gives 1.5,
      // and the canvas is scaled by this factor below.
      final var scale = size / font.height;
      // The wrap width is in font units with 16 units of slack. For example, a 300 px box at scale
      // 1.5 wraps at 184 units.
      final var limit = width / scale - 16f;
      final var lines = new ArrayList<String>();
      final var line = new StringBuilder();
      var lineWidth = 0f;
      // Wrap on word tokens and single characters; newlines force a break.
      final var pattern = Pattern.compile("[A-Za-z0-9_./]+|[^A-Za-z0-9_./]");
      final var matcher = pattern.matcher(text);
      while (matcher.find()) {
        final var token = matcher.group();
        final var tokenWidth = font.width(token);
        // Breaks only when the line already has content, so a single token wider than the limit
        // still sits alone on its line and overflows.
        if (token.equals("\n") || lineWidth + tokenWidth > limit && line.length() > 0) {
          lines.add(line.toString());
          line.setLength(0);
          lineWidth = 0f;
          if (token.equals("\n")) continue;
        }
        // Drops spaces at the start of a line so wrapped lines are not indented.
        if (line.length() == 0 && token.equals(" ")) continue;
        line.append(token);
        lineWidth += tokenWidth;
      }
      // The last line is always added, so empty text yields one empty line and a trailing newline
      // adds a blank line that still takes height.
      lines.add(line.toString());

      final var restore = canvas.save();
      canvas.scale(scale, scale);
      // Each line takes font.height + 3 units. For example, two lines of a 24-unit font need 54
      // units, and y starts half the leftover height down.
      var y = (height / scale - lines.size() * (font.height + 3f)) / 2f;
      paint.setAlpha(enabled ? 0xff : 0x6e);
      // SRC_IN keeps the atlas alpha but replaces glyph colour with the fixed tint.
      if (!plain) paint.setColorFilter(new PorterDuffColorFilter(0xffb4b5ce, PorterDuff.Mode.SRC_IN));
      for (final var value : lines) {
        var cursor = (width / scale - font.width(value)) / 2f;
        for (var i = 0; i < value.length(); ++i) {
          // Glyph entry: atlas x, atlas y, width, height, advance, x offset, y offset.
          final var glyph = font.glyphs.getOrDefault((int) value.charAt(i), font.glyphs.get(63));
          canvas.drawBitmap(
              font.atlas,
              new Rect(glyph[0], glyph[1], glyph[0] + glyph[2], glyph[1] + glyph[3]),
              new RectF(
                  cursor + glyph[5],
                  y + glyph[6],
                  cursor + glyph[5] + glyph[2],
                  y + glyph[6] + glyph[3]),
              paint);
          cursor += glyph[4];
        }
        y += font.height + 3f;
      }
      // The paint is shared across calls, so tint and alpha must be reset for the next label.
      paint.setColorFilter(null);
      paint.setAlpha(0xff);
      canvas.restoreToCount(restore);
    }

    /**
     * Uses Skin's bitmap() and directory, so it must be built after directory is set, as the
     * constructor order does.
     */
    private final class Font {
      final Bitmap atlas;
      final HashMap<Integer, int[]> glyphs = new HashMap<>();
      final int height;

      Font(String name) {
        atlas = bitmap(name + ".png");
        try (var input = context.getAssets().open(directory + name + ".json")) {
          final var bytes = new ByteArrayOutputStream();
          final var buffer = new byte[4096];
          for (int count; (count = input.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
          }
          final var text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
          final var value = new JSONObject(text);
          // The JSON needs an integer "height" and a "glyphs" object mapping decimal character
          // codes to arrays of at least seven integers. Any missing field, non-numeric key or
          // short array is rethrown as IllegalStateException.
          height = value.getInt("height");
          final var values = value.getJSONObject("glyphs");
          final var keys = values.keys();
          while (keys.hasNext()) {
            final var key = keys.next();
            final var item = values.getJSONArray(key);
            final var glyph = new int[7];
            for (var i = 0; i < glyph.length; ++i) glyph[i] = item.getInt(i);
            glyphs.put(Integer.valueOf(key), glyph);
          }
        } catch (Exception e) {
          throw new IllegalStateException("Invalid original menu font", e);
        }
      }

      /**
       * Sums advances rather than bitmap widths, in font units, with the same fallback as drawing.
       */
      float width(String value) {
        var total = 0f;
        for (var i = 0; i < value.length(); ++i) {
          total += glyphs.getOrDefault((int) value.charAt(i), glyphs.get(63))[4];
        }
        return total;
      }
    }
  }
}
