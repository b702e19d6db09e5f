/*
 * Draws an eight-slice radial chart: ten reference rings and the slice borders, then one filled
 * wedge per slice whose radius grows with its value (10 reaches the outer ring), then an icon and
 * title outside each wedge. onSizeChanged derives the geometry, setValues and setSelectedSliceNum
 * store state and redraw, and onDraw reads all of it, so it needs a layout pass first and at least
 * eight values.
 */
package ru.dalvanix.improve_my_life.Controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.R;

public class LifeCircleView extends View {

    private Context context;
    private Paint paint;

    /**
     * One value per slice, read at indexes 0 to 7; each value sets the wedge size and, truncated
     * and minus one, its color index.
     */
    private ArrayList<Float> values;
    private ArrayList<String> titles;
    private ArrayList<Integer> icons;

    private Integer selectedSliceNum;

    private Integer circleRadius;
    /**
     * Half the view width, used as both center coordinates, so the vertical center also comes from
     * the width.
     */
    private Integer radius;

    public LifeCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        setupIconsAndTitles();
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // Example: a width of 300 gives radius 150 and circleRadius (int)(150 * 0.67) = 100,
        // leaving the outer band for icons and titles.
        radius = (int)((float)newWidth / 2);
        circleRadius = (int)(radius * 0.67f);
    }

    public void setValues(ArrayList<Float> values) {
        this.values = values;
        invalidate();
    }

    public void setSelectedSliceNum(Integer selectedSliceNum) {
        this.selectedSliceNum = selectedSliceNum;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas){

        // The icon pass sets a color filter on the shared paint, so it is cleared here or the next
        // frame's rings and wedges would be tinted.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColorFilter(null);

        // Draw targets
        paint.setColor(ContextCompat.getColor(context, R.color.gray_155));

        for (int i = 1; i < 11; i++) {
            // With circleRadius 100, ring 3 has radius 100 * 3 / 10 = 30 by integer division.
            int partRadius = circleRadius * i / 10;
            canvas.drawArc(new RectF(radius - partRadius, radius - partRadius, radius + partRadius, radius + partRadius), 0, 360, true, paint);
        }

        // Draw lines
        for (int i = 0; i < 8; i++) {
            // Steps of 45 degrees; each line spans a full diameter, so the eight lines trace four
            // diameters twice, along the wedge borders.
            float angle = (float)(2 * Math.PI * i / 8);
            canvas.drawLine(
                    (int)(radius + circleRadius * Math.sin(angle)),
                    (int)(radius + circleRadius * Math.cos(angle)),
                    (int)(radius + circleRadius * Math.sin(angle + Math.PI)),
                    (int)(radius + circleRadius * Math.cos(angle + Math.PI)),
                    paint
            );
        }

        paint.setStyle(Paint.Style.FILL);

        // Draw values
        for (int i = 0; i < 8; i++) {
            // A value of 7.5 with circleRadius 100 gives a wedge radius of 75 and color index 7 -
            // 1 = 6.
            float partRadius = circleRadius * values.get(i) / 10;
            RectF squareRect = new RectF(radius - partRadius, radius - partRadius, radius + partRadius, radius + partRadius);
            int sliceColorNum = values.get(i).intValue() - 1;
            paint.setColor(UIUtils.getCircleValueColor(context, sliceColorNum));
            // Canvas arcs start at the positive x axis and run clockwise, so slice i covers i*45
            // to i*45+45 degrees.
            canvas.drawArc(squareRect, i * 45, 45, true, paint);
        }

        // Draw icons
        paint.setStyle(Paint.Style.STROKE);

        for (int i = 0; i < 8; i++) {
            int color = ContextCompat.getColor(context, R.color.gray_155);
            // Only the selected slice's icon and title take its value color; the filter tints the
            // bitmap to the same color.
            if (selectedSliceNum != null && i == selectedSliceNum) {
                int colorNum = values.get(i).intValue() - 1;
                color = UIUtils.getCircleValueColor(context, colorNum);
            }
            paint.setColor(color);
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));

            // Mid-angle of slice i, with cos for x and sin for y to match drawArc; 0.86 of radius
            // puts the icon between the chart edge and the view edge.
            double angle = (float)((i + 0.5f) / 8 * 2 * Math.PI);
            double x = radius + radius * 0.86f * Math.cos(angle);
            double y = radius + radius * 0.86f * Math.sin(angle);

            int iconSize = UIUtils.getPixelsInDp(context, 64);

            Rect srcRect = new Rect(0,0, iconSize, iconSize);
            // Each side spans iconSize / 2, so the icon is drawn half size, centered on (x, y).
            Rect targetRect = new Rect((int)(x - iconSize / 4), (int)(y - iconSize / 4), (int)(x + iconSize / 4), (int)(y + iconSize / 4));
            Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), icons.get(i));

            canvas.drawBitmap(iconBitmap, srcRect, targetRect, paint);

            paint.setTextSize(UIUtils.getPixelsInDp(context, 10));
            String text = titles.get(i);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            // Subtracting half the text's right bound centers the title under the icon, 0.4 of
            // iconSize below its center.
            canvas.drawText(titles.get(i), (int)(x - bounds.right / 2), (int)(y + iconSize * 0.4f), paint);
        }
    }

    /**
     * Both lists follow the same category order, so index i of each belongs to slice i of values.
     */
    private void setupIconsAndTitles() {
        icons = new ArrayList<>();
        icons.add(R.drawable.circle_vocation);
        icons.add(R.drawable.circle_money);
        icons.add(R.drawable.circle_perfect);
        icons.add(R.drawable.circle_bright);
        icons.add(R.drawable.circle_spirit);
        icons.add(R.drawable.circle_health);
        icons.add(R.drawable.circle_relations);
        icons.add(R.drawable.circle_people);

        titles = new ArrayList<>();
        titles.add(SettingsUtils.getCategoryText(context, CategoryEnum.Vocation));
        titles.add(SettingsUtils.getCategoryText(context, CategoryEnum.Money));
        titles.add(SettingsUtils.getCategoryText(context, CategoryEnum.Perfect));
        titles.add(SettingsUtils.getCategoryText(context, CategoryEnum.Bright));
        titles.add(SettingsUtils.getCategoryText(context, CategoryEnum.Spirit));
        titles.add(SettingsUtils.getCategoryText(context, CategoryEnum.Health));
        titles.add(SettingsUtils.getCategoryText(context, CategoryEnum.Relations));
        titles.add(SettingsUtils.getCategoryText(context, CategoryEnum.People));
    }
}
