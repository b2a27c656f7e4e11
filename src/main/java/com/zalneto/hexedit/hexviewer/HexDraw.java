package com.zalneto.hexedit.hexviewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.Utils;

import java.util.Arrays;

public class HexDraw extends View implements GestureDetector.OnGestureListener {
    public boolean CONFIGURED = false; // умеем отображать хекс?
    public boolean CHANGE_MARGINS = false; // при повторной конфигурации сохранять текущий отступ сверху?
    private int device = 0; // в зависимости от устройства пользователя можно использовать разные размеры окошек

    private Context context; // контекст приложения
    private int now_width, now_height; // текущие ширина и высота виджета
    private static final int SLIDER_TM = 1000; // время отображения слайдера после прокрутки, мс

    // glb
    private OnConfigureListener onConfigureListener; // методы вызываемые при конфигурации виджета для редактора, родительского класса
    private int std_color; // стандартный заданный цвет
    private SharedPreferences mSettings; // доступ к настройкам
    private Display hexDisplay = new Display(); // параметры отображения

    // painter
    private Paint paint; // painter для отображения всего нашего дерьма
    private int addr_txt_px; // ширина текста адреса в пикселях
    private int hex_txt_px; // ширина текста одной hex ячейки в пикселях
    private int txt_height; // высота текста

    // hexview
    private int[] hex_bkg_color, hex_bkg_ch_color, hex_txt_color; // массив, хранящий цвет фона и самого текста (как для изменившихся байтов, так и для неизменившихся)
    private String[] hex_txt; // массив, хранящий отображаемый текст
    private Rect[] hexView, hexChangeView; // непосредственно области для отрисовки текста и фона изм. байтов

    // addrview
    private String[] addr_txt; // массив, хранящий отображаемый текст адресов
    private Rect[] addrView; // непосредственно области для отрисовки текста

    // asciiview
    private int[] ascii_bkg_color; // массив, хранящий цвет фона изменёных байтов, ВАЖНО: количество не совпадает с количеством всех символов в отображении
    private String[] ascii_txt; // массив, хранящий отображаемый текст
    private Rect[] asciiView, asciiChangeView; // непосредственно области для отрисовки текста и фона текста

    // разделители
    private Rect[] separators;

    // slider
    private OnScrollListener onScrollListener;
    private Rect slider; // слайдер - указатель текущей позиции скроллинга
    private int slider_height, slider_width, slider_max; // размер слайдера
    private int slider_step; // шаг скроллинга
    private int slider_pos = 0; // положение слайдера
    private Handler slider_handler; // скрывает слайдер по таймеру
    private boolean slider_show = false; // отображать ли слайдер?

    // с помощью долгого нажатия можно начать выделение байтов
    private OnSelectListener onSelectListener; // методы вызываемые при совершении выделения в редакторе, родительского класса
    private Rect label; // область для рисования заголовка
    private int label_color; // цвет фона заголовка
    private Rect rect_label_size = new Rect(); // размер текста заголовка
    private boolean MOTION_CHANGE = false; // в движении ли?

    // motion
    private Flinger flinger; // класс-обработчик для fling
    private GestureDetector gestureDetector; // детектив жестов
    private float oldY = 0; // старые координаты
    private int in_slider_y = -1; // Y координата в слайдере, равная -1 - вне области

    public HexDraw(Context context) {
        super(context);
        this.context = context;
        mSettings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        configure_painter();

        setFocusableInTouchMode(true); // включить возможность получения фокуса и фокусировки

        slider_step = Utils.dp_to_px(context,1);

        flinger = new Flinger();

        gestureDetector = new GestureDetector(this);

        // The context must be an Activity, or this cast throws. The Handler runs the slider hide
        // on the main looper.
        slider_handler = new Handler(((Activity) context).getMainLooper());
    }

    /**
     * Обновляет информацию для отображения
     *
     * @param addrs_txt       - адреса   байтов
     * @param hex_txt         - hex      байтов
     * @param ascii_txt       - символы  байтов
     * @param ascii_bkg_color - цвет фона изменённых байтов
     * @param hex_txt_color   - цвет текста hex'a
     * @param hex_bkg_color   - цвет фона hex'a
     * @param hex_bkg_ch_color- цвет фона изменёных hex'ов
     */
    public void paint(String[] addrs_txt, String[] hex_txt, String[] ascii_txt, int[] ascii_bkg_color, int[] hex_txt_color, int[] hex_bkg_color, int[] hex_bkg_ch_color, int color_label) {
        // Copies only as many items as both arrays hold. Longer inputs are cut, and with shorter
        // ones the tail keeps the previous frame's values. The buffers exist only after
        // configure() has succeeded.
        System.arraycopy(addrs_txt,       0, this.addr_txt,       0, Math.min(addrs_txt.length,       this.addr_txt.length));
        System.arraycopy(ascii_txt,       0, this.ascii_txt,      0, Math.min(ascii_txt.length,       this.ascii_txt.length));
        System.arraycopy(hex_txt,         0, this.hex_txt,        0, Math.min(hex_txt.length,         this.hex_txt.length));
        System.arraycopy(ascii_bkg_color, 0, this.ascii_bkg_color,0, Math.min(ascii_bkg_color.length,this.ascii_bkg_color.length));
        System.arraycopy(hex_bkg_color,   0, this.hex_bkg_color,  0, Math.min(hex_bkg_color.length,   this.hex_bkg_color.length));
        System.arraycopy(hex_txt_color,   0, this.hex_txt_color,  0, Math.min(hex_txt_color.length,   this.hex_txt_color.length));
        System.arraycopy(hex_bkg_ch_color,0, this.hex_bkg_ch_color,  0, Math.min(hex_bkg_ch_color.length,   this.hex_bkg_ch_color.length));

        this.label_color = color_label;

        invalidate(); // перерисовываем экран и вызываем onDraw()
    }

    /**
     * Получает координаты нажатия и возвращает индекс, элемента из подмассива hexView
     * @param xPos
     * @param yPos
     * @return
     */
    public int is_selected(int xPos, int yPos) {
        // Quick reject outside the hex column. Taps in the gaps between cells still return -1,
        // because hexView rects exclude margin_left. The index is row-major: row*view_w_col +
        // column.
        if ((xPos < hexDisplay.addrs_width) || (xPos > ((hexDisplay.addrs_width + hexDisplay.hex_width)))) {
            return -1;
        }

        for (int i = 0; i < (hexDisplay.view_w_col * hexDisplay.view_h_col); i++) {
            if (this.hexView[i].contains(xPos, yPos)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Проверка на вхождение координат в слайдер. Возвращает расстояние от верха координаты до слайдера (если не в слайдере, то -1)
     * @param xPos
     * @param yPos
     * @return
     */
    public int in_slider(int xPos, int yPos) {
        if (!displaySlider()) { // не отображается
            return -1;
        }

        if (slider.contains(xPos, yPos)) { // в слайдере
            // 0 is a valid result (the top edge). Only -1 means outside.
            return yPos - slider.top;
        }

        return -1; // вне слайдера
    }

    /**
     * СЛУЖЕБНЫЕ ЭЛЕМЕНТЫ ******************************************************************
     */

    /**
     * Конфигурация заголовка в зависимости от устройства
     */
    private void configure_label() {
        int w=0, h=0;

        switch (device) {
            case HexStaticVals.DEV_PHONE:
                // A device value other than 0 or 1 leaves the label with zero size.
                w = dp_to_px(80);
                h = dp_to_px(20);
                break;
            case HexStaticVals.DEV_TABLE:
                w = dp_to_px(110);
                h = dp_to_px(30);
                break;
        }

        this.label = new Rect();
        this.label.top = 0;
        this.label.bottom = this.label.top + h;
        this.label.left = (this.now_width - w)/2;
        this.label.right = this.label.left + w;
    }

    /**
     * Конфигурация слайдера в зависимости от устройства
     */
    private void configure_slider() {
        switch (device) {
            case HexStaticVals.DEV_PHONE: // TODO: автоматизировать
                this.slider_width = dp_to_px(30);
                this.slider_height = dp_to_px(45);
                break;
            case HexStaticVals.DEV_TABLE:
                this.slider_width = dp_to_px(45);
                this.slider_height = dp_to_px(65);
                break;
        }

        this.slider = new Rect();
        this.slider.top = 0;
        this.slider.bottom = this.slider.top + this.slider_height;
        this.slider.right = this.now_width;
        this.slider.left = this.slider.right - this.slider_width;

        // This is the highest top the slider may take. 0 is the lowest.
        this.slider_max = this.now_height - this.slider_height;
    }

    /**
     * Конфигурация разделителей адресной зоны, текста и hex'a
     */
    private void configure_separators() {
        this.separators = new Rect[hexDisplay.view_w_col/hexDisplay.group + 1];

        if (this.hexDisplay.group == 1) { // если группировка 1, то можно сэкономить
            this.separators = new Rect[2]; // только на концах
        }

        int width = Utils.dp_to_px(context,1); // ширина всех разделительных полос px
        int height = Utils.get_display_height(context); // высота полосы
        // Centres the first separator in the margin before the first cell.
        int left = this.hexDisplay.addrs_width + (this.hexDisplay.margin_left - width)/2; // начальная позиция по х

        int j=0;
        // view_w_col is a multiple of group, so this makes view_w_col/group + 1 passes, matching
        // the array size. With group 4 and 16 columns there are 5 separators.
        for (int i=0; i<=this.hexDisplay.view_w_col; i+=hexDisplay.group) { // прошлись по hexView
            // For group 1, only the outer two separators are made, but left still advances past
            // each skipped one.
            if ((this.hexDisplay.group == 1) && (i != 0) && (i != this.hexDisplay.view_w_col)) { // если не начало и не конец, то пропустить
                left += this.hexDisplay.group*(this.hexDisplay.dp_x + this.hexDisplay.margin_left);
                continue;
            }

            this.separators[j] = new Rect();
            this.separators[j].top = 0;
            this.separators[j].bottom = this.separators[j].top + height;
            this.separators[j].left = left;
            this.separators[j].right = this.separators[j].left + width;

            j++;
            left += hexDisplay.group*(this.hexDisplay.dp_x + this.hexDisplay.margin_left);
        }
    }

    /**
     * Генерация паинта с нужными настройками и заданным размером шрифта
     * @return
     */
    private Paint getPaint(int text_size) {
        Paint p = new Paint();

        p.setStyle(Paint.Style.FILL); // заливка

        switch (HexStaticVals.theme) { // стандартный цвет для текущей темы
            case 0:
                std_color = 0xFF000000;
                break;

            case 1:
                std_color = 0xFFBABABA;
                break;
        }

        p.setAntiAlias(true); // ходят слухи, что не нужно
        p.setStrokeWidth(1); // ширина поинтера
        // The size is given in dip and converted to pixels, then truncated.
        p.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  text_size,getResources().getDisplayMetrics()));
        // ставим наш вайл для рисования текста
        p.setTypeface(Typeface.MONOSPACE);

        return p;
    }

    /**
     * Конфигурируем кисть для нашей отрисовки
     *
     */
    private void configure_painter() {
        this.paint = getPaint(this.hexDisplay.text_size); // настраиваем paint

        this.addr_txt_px = text_length(this.paint, hexDisplay.addr_len*2); // заранее вычисляем размер нашего текста
        if (hexDisplay.mode_dec_hex == 0) {
            this.hex_txt_px = text_length(this.paint, 2); // один байт - всего два hex представления
        } else {
            this.hex_txt_px = text_length(this.paint, 3); // один байт - три символа, например 255
        }
        this.hex_txt_px = hexDisplay.mode_dec_hex == 0 ? text_length(this.paint, 2):text_length(this.paint, 3);
        this.txt_height = text_height(this.paint);
    }

    /**
     * Конфигурация прямоугольников для ascii части
     */
    private void configure_ascii() {
        this.asciiView = new Rect[hexDisplay.view_h_col];
        this.asciiChangeView = new Rect[(hexDisplay.view_w_col*hexDisplay.view_h_col)/hexDisplay.encode_bytes];

        int top = hexDisplay.margin_top;
        int now_x;
        int length = text_length(paint, 1); // ширина одного символа в psx

        int j=0;
        for (int i=0; i<hexDisplay.view_h_col; i++) { // прогуляемся по строкам
            now_x = hexDisplay.addrs_width + hexDisplay.hex_width;

            this.asciiView[i] = new Rect();
            this.asciiView[i].left = now_x;
            this.asciiView[i].right = now_x +hexDisplay.ascii_width;
            this.asciiView[i].top = top;
            this.asciiView[i].bottom = top + hexDisplay.dp_y;

            for (int k=0; k<(hexDisplay.view_w_col/hexDisplay.encode_bytes); k++, j++) { // по символам строки
                this.asciiChangeView[j] = new Rect();
                this.asciiChangeView[j].left = now_x;
                now_x += length; // к следующему символу
                this.asciiChangeView[j].right = now_x;
                this.asciiChangeView[j].top = top;
                this.asciiChangeView[j].bottom = top + hexDisplay.dp_y;
            }

            top += (hexDisplay.dp_y + hexDisplay.margin_top); // для следующей строки
        }
    }

    /**
     * Конфигурация прямоугольников, отображающих адреса, для их отрисовки
     */
    private void configure_addrs() {
        this.addrView = new Rect[hexDisplay.view_h_col];

        // The address text is right-aligned, then pulled left by the same padding a hex cell has
        // around its text. It is clamped at 0 for narrow fields.
        int left = Math.max(0, hexDisplay.addrs_width - addr_txt_px - (hexDisplay.dp_x - this.hex_txt_px)/2); // адрес выравнивается по правому краю своей зоны
        int top = hexDisplay.margin_top; // сдвигаем начальную (самую первую координату для удобства)

        for (int i=0; i<hexDisplay.view_h_col; i++) {
            this.addrView[i] = new Rect();
            this.addrView[i].left = left;
            this.addrView[i].right = hexDisplay.addrs_width;
            this.addrView[i].top = top;
            this.addrView[i].bottom = top + hexDisplay.dp_y;

            // на просчёт координат для следующей строки
            top += (hexDisplay.dp_y + hexDisplay.margin_top);
        }
    }

    /**
     * Конфигурация прямоугольников, отображающих hex, для их отрисовки
     */
    private void configure_hex() {
        this.hexView = new Rect[hexDisplay.view_w_col*hexDisplay.view_h_col];
        this.hexChangeView = new Rect[hexDisplay.view_w_col*hexDisplay.view_h_col];

        int top = hexDisplay.margin_top;
        int now_x, j=0;
        for (int i=0; i<hexDisplay.view_h_col; i++) {
            now_x = hexDisplay.margin_left + hexDisplay.addrs_width;
            for (int k=0; k < hexDisplay.view_w_col; k++, j++) {
                this.hexView[j] = new Rect();
                this.hexChangeView[j] = new Rect();
                this.hexView[j].left = now_x;
                this.hexView[j].right = now_x + hexDisplay.dp_x;
                this.hexView[j].top = top;
                this.hexView[j].bottom = top + hexDisplay.dp_y;
                now_x += hexDisplay.dp_x; // margin_left в случае с фоном быть не должно

                // The change rect covers the gap after cell j, from its right edge to the next
                // cell. The last cell of a row gets a zero-width rect.
                this.hexChangeView[j].left = now_x;
                this.hexChangeView[j].top = top;
                this.hexChangeView[j].bottom = top + hexDisplay.dp_y;

                if (((j+1) % hexDisplay.view_w_col) == 0) { // если отрисовали до правого края, то...
                    this.hexChangeView[j].right = now_x; // ...отступа справа нет
                    continue;
                }
                this.hexChangeView[j].right = now_x + hexDisplay.margin_left;
                now_x += hexDisplay.margin_left;
            }

            top+=(hexDisplay.margin_top +hexDisplay.dp_y);
        }
    }

    /**
     * Создаём буферы под текущие размеры отображения
     */
    private void create_buffers() {
        this.hex_bkg_color = new int[hexDisplay.view_w_col*hexDisplay.view_h_col]; // число байтов на экране
        this.hex_bkg_ch_color = new int[hexDisplay.view_w_col*hexDisplay.view_h_col]; // число байтов на экране
        this.hex_txt_color = new int[hexDisplay.view_w_col*hexDisplay.view_h_col]; // число байтов на экране
        this.hex_txt  = new String[hexDisplay.view_w_col*hexDisplay.view_h_col]; // текст ячеек
        this.addr_txt = new String[hexDisplay.view_h_col];
        this.ascii_txt = new String[hexDisplay.view_h_col];
        this.ascii_bkg_color = new int[hexDisplay.view_w_col*hexDisplay.view_h_col/Encoding.encoding_bytes];
    }

    /**
     * Центральный метод для конфигурации параметров отображения
     * @param display - нужно записать результаты в этот класс
     * @param view_addrs - включена ли отрисовка адресов
     * @param view_text  - включена ли отрисовка ascii текста
     * @param text_size  - размер текста
     * @param font_style - выбранный стиль шрифта
     * @param maxinrow   - индекс максимального числа столбцов в одном ряду (64,32,16,8,4)
     * @param hex_on_start - не используется
     * @param mode_dec_hex - режим отображения: 0 - два символа на байт, 1 и 2 - три символа
     * @param group - группировка hex по заданным величинам
     * @param addr_str_len - длина адреса. 0 - 32bit, 1 - 64bit
     * @param now_width - текущая ширина (px), выделенная для отображения редактора
     * @param now_height - текущая высота (px) выделенная для отображения редактора
     * @param req - требуемое число байтов в ряду (используется, если display == null)
     * @return -1, если отображение невозможно; иначе при display == null: 0 - получено ровно req байтов в ряду, 1 - больше, -1 - меньше
     */
    public int configure_viewer(Display display, boolean view_addrs, boolean view_text, int text_size, int font_style, int maxinrow, int mode_dec_hex, int group, int addr_str_len, int hex_on_start, int now_width, int now_height, int req) {
        final int ENCODING_BYTES = Encoding.encoding_bytes; // получаю константу

        // калькулируем всё нужное
        int dp_x = 0, dp_y = 0;
        int maxWcol = 0; // максимальное число байтов по горизонтали

        // Stored sizes start from 0, and 12 dip is the base added here. display.text_size keeps
        // the sum.
        text_size += 12; // к размеру из настроек добавляется базовый размер

        Paint paint = getPaint(text_size);
        switch (maxinrow) {
            case 0:
                maxWcol = 64;
                break;
            case 1:
                maxWcol = 32;
                break;
            case 2:
                maxWcol = 16;
                break;
            case 3:
                maxWcol = 8;
                break;
            case 4:
                maxWcol = 4;
                break;
        }

        int margin_left = 0;
        int digits = 2; // число символов в одной ячейке
        int addrs_width = 0;
        int ascii_width = 0;
        int addr_len = 0;

        switch (mode_dec_hex) {
            case 0: { // два символа на байт
                dp_x = text_length(paint, 2);
                margin_left = dp_x/4;
                dp_x += margin_left;
                // In hex mode the cells are square. Decimal modes use the glyph height plus two
                // margins.
                dp_y = dp_x;

                break;
            }
            case 1:
            case 2: { // три символа на байт
                dp_x = text_length(paint, 3);
                margin_left = dp_x/4;
                dp_x += margin_left;
                dp_y = text_height(paint) + margin_left*2;
                digits = 3;
                break;
            }
        }

        if (view_addrs) {  // вычисляю поле для отображения адресов
            switch (addr_str_len) {
                case 0:
                    addr_len = 4;
                    break;
                case 1:
                    addr_len = 8;
                    break;
            }
            addrs_width = text_length(paint, addr_len*2);
            addrs_width += margin_left;
        }

        if (view_text) { // начальное значение для ascii поля
            // The first guess for ascii is a quarter of the width left after addresses. The loop
            // below replaces it.
            ascii_width = (now_width - addrs_width)/2/2;
        }

        // мне нужно вычислить максимальное число байтов таким образом, чтобы ascii_text поместился
        int view_w_col_tmp = 0;
        int free_width; // ширина, оставшаяся под hex после адресов и текста
        // The ascii width depends on the column count and the column count on the width left after
        // ascii, so this loop refines both. With now_width 1000, no addresses, dp_x 50, 20 px per
        // character and one byte per character: the first guess gives ascii 250, then 750/50 = 15
        // columns. The text needs 300 px, so this drops to 14. Then 1000 - (700 + 280) = 20, which
        // is not more than 100, and the loop ends.
        do {
            if (view_w_col_tmp != 0 && view_text) {
                ascii_width = text_length(paint, view_w_col_tmp/ENCODING_BYTES);
            }
            free_width = now_width - ascii_width - addrs_width;
            view_w_col_tmp = free_width/dp_x;

            // When the text does not fit, only one column is removed per pass. The loop condition
            // then decides whether to retry with the new ascii width.
            if (view_text && ascii_width < text_length(paint, view_w_col_tmp/ENCODING_BYTES)) { // текст не влезает
                view_w_col_tmp--;
            } else if (maxWcol < view_w_col_tmp) { // если уже превышаем максимум, то ...
                // A maxinrow outside 0..4 leaves maxWcol 0. Columns then drop to 0 and the method
                // returns -1.
                view_w_col_tmp = maxWcol; // ... ограничиваемся им
                break;
            }
        } while (now_width - ((view_w_col_tmp*dp_x + text_length(paint, view_w_col_tmp/ENCODING_BYTES) + addrs_width)) > (dp_x*2)); // пока на экране остаётся ещё место

        if (maxWcol < view_w_col_tmp) { // максимально возможное число байтов в ряду устанавливается равным maxwcol
            view_w_col_tmp = maxWcol;
        }

        // dp_x already holds a quarter-cell margin, and the last cell only needs its text width. A
        // column is dropped only if even the bare text would overrun the free width.
        if ((free_width - view_w_col_tmp*dp_x) < (dp_x - text_length(paint, digits))) { // если не влезает последняя ячейка
            view_w_col_tmp--;
        }

        // Lowers the count to a multiple of group. It stops at 0 at worst. A group of 0 throws
        // ArithmeticException, which configure() catches as not configured.
        while ((view_w_col_tmp % group) != 0) { // изменяем так, чтобы ряд делился на группы
            view_w_col_tmp--;
        }

        // At most one column is removed here.
        if ((view_w_col_tmp % ENCODING_BYTES) != 0) {
            view_w_col_tmp--;
        }

        // Rows are counted without margin_top. Any margin taken later comes out of the leftover
        // height, so rows never spill past now_height.
        int view_h_col_tmp = (now_height - 0)/(dp_y + 0); // число строк, помещающихся по высоте

        // Returns -1 without touching display, whether or not display was given. A mode_dec_hex
        // outside 0..2 leaves dp_x at 0, which throws at the division above before reaching this
        // point.
        if (view_h_col_tmp == 0 || view_w_col_tmp == 0) { // отображение невозможно
            return -1;
        }

        int margin_top = 0;
        int remain_height = now_height - (dp_y*view_h_col_tmp); // остаток по высоте

        // The leftover is spread only when it exceeds the row count. Height 1000 with dp_y 60
        // gives 16 rows and 40 px left, so margin_top = 2. With dp_y 45 it gives 22 rows and 10 px
        // left, so margin_top = 0.
        if (remain_height > view_h_col_tmp) { // остаток делим между строками
            margin_top = remain_height/view_h_col_tmp;
        }

        // Once configured, this mode keeps the earlier margin_top, so row spacing does not change
        // when the view is rebuilt.
        if (CHANGE_MARGINS) {
            if (!CONFIGURED) { // если он ещё не проинициализирован
                margin_top = 0;

                if (remain_height > view_h_col_tmp) {
                    margin_top = remain_height/view_h_col_tmp;
                }

            } else {
                margin_top = hexDisplay.margin_top;
            }
        }

        // обработка margin_left
        int cells_width = dp_x*view_w_col_tmp;
        if (view_text) {
            ascii_width = text_length(paint, view_w_col_tmp/ENCODING_BYTES);
        }

        int remain_width = now_width - addrs_width - cells_width - ascii_width; // оставшаяся ширина

        int j = view_w_col_tmp + 1; // число промежутков между ячейками
        // There are view_w_col+1 gaps (both edges included). The remainder that cannot be split
        // evenly goes to the ascii field, so hex_width divides into equal gaps. For example, 14
        // columns, remain_width 75 and dp_x minus text width 10 give (75-10)%15 = 5. Then
        // remain_width becomes 70, ascii grows by 5, and margin_left = 60/15 = 4.
        int temp = (remain_width - (dp_x - text_length(paint, digits))) % j; // то, что нельзя разделить поровну, уходит в ascii поле
        remain_width -= temp;
        ascii_width += temp;

        int hex_width = cells_width + remain_width;

        margin_left = 0;
        if ((remain_width - (dp_x - text_length(paint, digits))) >= j) {
            margin_left = (remain_width - (dp_x - text_length(paint, digits)))/j;
        }

        if (display != null) { // сразу вносим всё что нужно в display
            display.encode_bytes = ENCODING_BYTES;
            display.text_size = text_size;
            display.margin_left = margin_left;
            display.margin_top = margin_top;
            display.dp_x = dp_x;
            display.dp_y = dp_y;
            display.addr_len = addr_len;
            display.addrs_width = addrs_width;
            display.ascii_width = ascii_width;
            display.hex_width = hex_width;
            display.view_w_col = view_w_col_tmp;
            display.view_h_col = view_h_col_tmp;
            display.group = group;
            display.display_addrs = view_addrs;
            display.display_text = view_text;
            display.mode_dec_hex = mode_dec_hex;
        } else { // сравнить с требуемым
            if (view_w_col_tmp == req) { // если подходит...
                return 0;
            } else if (view_w_col_tmp > req) {
                return 1;
            } else if (view_w_col_tmp < req) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Получение наибольшего размера шрифта, при котором в ряду помещается не меньше req байтов
     * @param now_width - ширина отображения
     * @param now_height - высота отображения
     * @param stage - индекс длины адреса
     * @param req - требуемое число байтов в ряду
     * @return размер шрифта или -1, если подходящего нет
     */
    public int configure_font_size(int now_width, int now_height, int stage, int req) {
        // The loop tries sizes from 10 down to 0 (22..12 after the +12 base). It returns the first
        // size that fits at least req columns, or -1 after the loop if none does.
        int maxFontSize = 10; // максимальный размер шрифта

        int i;
        for (i=maxFontSize; i >= 0; i--) {
            if (this.configure_viewer(null, true, true, i, 0, 0, 0, 4, stage, 0, now_width, now_height, req) != -1) {
                break;
            }
        }

        return i;
    }

    public void configure_first_launch(int w, int h) {

        int min = Math.min(w, h);
        int max = Math.max(w, h);
        boolean addr_len_idx = false; // изначально - 32-битные адреса

        // Tests the smallest font with 64-bit addresses: portrait must fit 8 bytes per row and
        // landscape 16. 64-bit addresses are kept only if both fit.
        if ((this.configure_viewer(null, true, true, 0, 0, 0, 0, 4, 1, 0, min,  max, 8) < 0) || (this.configure_viewer(null, true, true, 0, 0, 0, 0, 4, 1, 0, max,  min, 16) < 0)) {
            addr_len_idx = false;
        } else {
            addr_len_idx = true;
        }

        int cell_size_v = configure_font_size(min, max, addr_len_idx ? 1:0, 8);
        int cell_size_h = configure_font_size(max, min, addr_len_idx ? 1:0, 16);

        // maxinrow_v 3 caps portrait at 8 columns and maxinrow_h 2 caps landscape at 16. The
        // configured_v/configured_h keys are not written here.
        final SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt("group", 4);
        editor.putInt("cell_size_v", cell_size_v);
        editor.putInt("cell_size_h", cell_size_h);
        editor.putInt("maxinrow_v", 3);
        editor.putInt("maxinrow_h", 2);
        editor.putInt("addr_len", addr_len_idx ? 1:0);

        editor.apply();
    }

    /**
     * Её задача: конфигурация паинтера для того, чтоб приступить к рисованию. Делается стандартно, но на самом деле достаточно велика
     */
    public void configure() {
        int w, h;

        // посмотреть, в каком положении находится устройство
        w = Utils.get_display_width(this.context);
        h = Utils.get_display_height(this.context);
        final boolean isHorientalOrientate = (w > h); // горизонтальное отображение?

        // Orientation and font fitting use the whole display size. The layout below uses the
        // widget's measured size.
        if ((!isHorientalOrientate && !mSettings.contains("configured_v")) || (isHorientalOrientate && !mSettings.contains("configured_h"))) { // если для этой ориентации размер шрифта ещё не подбирался
            int required = 0;
            if (isHorientalOrientate) { // если горизонтальное...
                required = 16;
            } else {
                required = 8;
            }

            int cell_size = configure_font_size(Utils.get_display_width(this.context), Utils.get_display_height(this.context),
                    mSettings.getInt("addr_len", 0), required
            );

            final SharedPreferences.Editor editor = mSettings.edit();

            if (isHorientalOrientate) {
                editor.putInt("cell_size_h", cell_size);
                editor.putBoolean("configured_h", true);
            } else {
                editor.putInt("cell_size_v", cell_size);
                editor.putBoolean("configured_v", true);
            }

            editor.apply();
        }

        this.device = mSettings.getInt("device", 0); // загружаем текущий дисплей

        // получить данные для настройки отображения
        boolean display_addrs = mSettings.getBoolean("display_addrs", true);
        boolean display_text = mSettings.getBoolean("display_text", true);
        int cell_size_v = mSettings.getInt("cell_size_v", 0);
        int cell_size_h = mSettings.getInt("cell_size_h", 0);
        int font_style = mSettings.getInt("font_style", 0);
        int MaxinRow_v = mSettings.getInt("maxinrow_v", 0);
        int MaxinRow_h = mSettings.getInt("maxinrow_h", 0);
        int view_dec_hex = mSettings.getInt("view_dec_hex", 0);
        int group = mSettings.getInt("group", 1);
        int addr_len = mSettings.getInt("addr_len", 0);

        int now_width = this.now_width;
        int now_height = this.now_height;
        int fits;

        try {
            if (!isHorientalOrientate) { // display settings for vertical orientation
                fits = this.configure_viewer(this.hexDisplay, display_addrs, display_text, cell_size_v, font_style, MaxinRow_v, view_dec_hex, group, addr_len, 0, now_width, now_height, 0);
            } else { // for horizontal orientation
                fits = this.configure_viewer(this.hexDisplay, display_addrs, display_text, cell_size_h, font_style, MaxinRow_h, view_dec_hex, group, addr_len, 0, now_width, now_height, 0);
            }
        } catch (Exception e) {
            // configure_viewer throws ArithmeticException for group 0 or an unknown mode_dec_hex.
            // The view then stays unconfigured.
            this.CONFIGURED = false; // не может быть сконфигурирован
            return;
        }

        // -1 means no layout fits, and hexDisplay then keeps its old values; hexDisplay fields
        // start at 0, so the second check catches a display that was never filled in.
        if (fits == -1 || this.hexDisplay.view_w_col == 0) {
            this.CONFIGURED = false;
            return;
        }

        /**
         * Настройка всех областей отрисовки
         */
        create_buffers();

        // Must follow configure_viewer, because it reads text_size, addr_len and mode_dec_hex from
        // hexDisplay. It must precede configure_addrs and configure_ascii, which use its widths
        // and paint.
        configure_painter(); // конфигурируем кисточку

        if (display_addrs) {
            configure_addrs();
        }

        configure_hex();

        if (display_text) {
            configure_ascii();
        }

        configure_separators();

        configure_slider();
        configure_label();

        // onConfigure runs while CONFIGURED is still false. onUpdate runs after it is set.
        if (this.onConfigureListener != null) this.onConfigureListener.onConfigure();

        this.CONFIGURED = true;

        if (this.onConfigureListener != null) this.onConfigureListener.onUpdate();
    }

    public int get_w_col() {
        return this.hexDisplay.view_w_col;
    }

    public int get_h_col() {
        return this.hexDisplay.view_h_col;
    }

    public int get_addr_len() {
        return this.hexDisplay.addr_len;
    }

    /**
     * Наибольшее число ячеек (с запасом в одну строку) для обеих ориентаций экрана
     * @return
     */
    public int getMaxViewsCount() {
        // получить данные для настройки отображения
        boolean display_addrs = mSettings.getBoolean("display_addrs", true);
        boolean display_text = mSettings.getBoolean("display_text", true);
        int cell_size_v = mSettings.getInt("cell_size_v", 0);
        int cell_size_h = mSettings.getInt("cell_size_h", 0);
        int font_style = mSettings.getInt("font_style", 0);
        int MaxinRow_v = mSettings.getInt("maxinrow_v", 0);
        int MaxinRow_h = mSettings.getInt("maxinrow_h", 0);
        int view_dec_hex = mSettings.getInt("view_dec_hex", 0);
        int group = mSettings.getInt("group", 1);
        int addr_len = mSettings.getInt("addr_len", 0);

        int real_height = Utils.get_real_display_height(this.context);
        int real_width = Utils.get_real_display_width(this.context);

        Display display_h = new Display();
        Display display_v = new Display();

        if (real_width < real_height) { // если текущее отображение вертикально
            this.configure_viewer(display_v, display_addrs, display_text, cell_size_v, font_style, MaxinRow_v, view_dec_hex, group, addr_len, 0, real_width, real_height, 0);
            this.configure_viewer(display_h, display_addrs, display_text, cell_size_h, font_style, MaxinRow_h, view_dec_hex, group, addr_len, 0, real_height, real_width, 0);
        } else { // альбомное
            this.configure_viewer(display_h, display_addrs, display_text, cell_size_h, font_style, MaxinRow_h, view_dec_hex, group, addr_len, 0, real_width, real_height, 0);
            this.configure_viewer(display_v, display_addrs, display_text, cell_size_v, font_style, MaxinRow_v, view_dec_hex, group, addr_len, 0, real_height, real_width, 0);
        }

        // The extra row in each orientation leaves a row of slack. 16 columns by 20 rows gives 336
        // and 8 by 40 gives 328, so 336 is returned. An orientation that cannot be laid out counts
        // as 0.
        int r = Math.max((display_h.view_w_col * (display_h.view_h_col + 1)), (display_v.view_w_col * (display_v.view_h_col + 1)));

        return r;
    }

    // SUPER METHODS

    @Override
    public void onDetachedFromWindow() {
        if (this.onConfigureListener != null) this.onConfigureListener.onDestroy();
        super.onDetachedFromWindow();
    }

    // MEASURE WIDTH, HEIGHT

    /**
     * При изменении размеров виджета отображение конфигурируется заново
     *
     * @param widthMeasureSpec
     *            horizontal space requirements as imposed by the parent.
     *            The requirements are encoded with
     *            {@link android.view.View.MeasureSpec}.
     * @param heightMeasureSpec
     *            vertical space requirements as imposed by the parent.
     *            The requirements are encoded with
     *            {@link android.view.View.MeasureSpec}.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int n_w = View.MeasureSpec.getSize(widthMeasureSpec);
        int n_h = View.MeasureSpec.getSize(heightMeasureSpec);

        // Reconfigures only on a real size change with both sides non-zero. The size is stored
        // first because configure() reads these fields.
        if (n_w != this.now_width || n_h != this.now_height) {
            this.now_height = n_h;
            this.now_width = n_w;

            if ((this.now_height != 0) && (this.now_width != 0)) {
                configure();
                invalidate();
            }
        }

        this.now_height = n_h;
        this.now_width = n_w;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * ON_DRAW
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!this.CONFIGURED) {
            return;
        }

        for (int i=0; i<hexDisplay.view_w_col*hexDisplay.view_h_col; i++) {
            // если не std_color, то рисуем
            if (this.hex_bkg_color[i] != std_color) {
                paint.setColor(hex_bkg_color[i]);
                canvas.drawRect(hexView[i], paint);
            }

            if (this.hex_bkg_ch_color[i] != std_color) {
                paint.setColor(this.hex_bkg_ch_color[i]);
                canvas.drawRect(hexChangeView[i], paint);
            }

            paint.setColor(this.hex_txt_color[i]);
            canvas.drawText(this.hex_txt[i],
                    hexView[i].centerX()-this.hex_txt_px/2, // почти в центре по x
                    hexView[i].centerY()+this.txt_height/2, // центрируем по y
                    paint
            );
        }

        // адреса и текст рисуются стандартным цветом
        paint.setColor(this.std_color);
        if (this.hexDisplay.display_addrs) {
            for (int i=0; i<hexDisplay.view_h_col; i++) {
                canvas.drawText(this.addr_txt[i], addrView[i].left, // начальное x
                        addrView[i].centerY() + this.txt_height / 2, // центрируем по y
                        paint
                );
            }
        }

        if (this.hexDisplay.display_text) {
            for (int i=0; i<hexDisplay.view_h_col; i++) {
                // необходимо задать цвета для отрисовки
                int length = this.ascii_txt[i].length(); // число символов в строке
                for (int j=0; j<length; j++) {
                    // The row offset uses this row string's length. It matches asciiChangeView
                    // only when every row has view_w_col/encode_bytes characters. The index is
                    // clamped to the last slot of both arrays.
                    int n = Math.min(Math.min(i*length + j, this.ascii_bkg_color.length-1), this.asciiChangeView.length-1);

                    if (this.ascii_bkg_color[n] != std_color) {
                        paint.setColor(this.ascii_bkg_color[n]);

                        canvas.drawRect(this.asciiChangeView[n], paint); // фон изменённых символов
                    }
                }

                paint.setColor(this.std_color);
                canvas.drawText(this.ascii_txt[i], this.asciiView[i].left, // начальное x
                        this.asciiView[i].centerY() + this.txt_height / 2, // центрируем по y
                        paint
                );
            }
        }

        // Separators and the slider take the colour last set, which is std_color at this point.
        for (int i=0; i < separators.length; i++) { // рисуем разделители
            canvas.drawRect(separators[i], paint);
        }

        // рисуем слайдер
        if (displaySlider()) {
            slider.top = slider_pos;
            slider.bottom = slider.top + slider_height;

            canvas.drawRect(slider, paint);
        }

        if (this.MOTION_CHANGE) {
            String selected_bytes="";
            if (this.onSelectListener != null) selected_bytes = Long.toString(this.onSelectListener.getSelectedBytesCount()); // число выделенных байтов

            paint.setColor(this.label_color);
            canvas.drawRect(this.label, paint);

            paint.getTextBounds(selected_bytes, 0, selected_bytes.length(), this.rect_label_size);
            paint.setColor(this.std_color);
            canvas.drawText(selected_bytes, this.label.centerX()-this.rect_label_size.width()/2, this.label.centerY()+this.txt_height/2, paint);
        }

    }

    // SERVICE

    /**
     * Возвращает длину вводимой строку в pxs, уходящей на её отображение
     * @param paint
     * @param count
     * @return
     */
    private int text_length(Paint paint, int count) {
        // Any glyph width stands for all glyphs because getPaint sets a monospace face. A count of
        // 0 measures 0.
        char theString[] = new char[count]; // создаем массив нужной длины
        Arrays.fill(theString, 'O');

        return (int)paint.measureText(new String(theString), 0, count); // ширина count символов
    }

    /**
     * Высота текста в px
     * @param p
     * @return
     */
    private int text_height(Paint p) {
        Rect bounds = new Rect();

        p.getTextBounds("O", 0, 1, bounds);

        return bounds.height();
    }

    /**
     * Переделывание значения из dip в px. Ура!
     * @param dp
     * @return
     */
    private int dp_to_px(int dp)
    {
        float density = this.context.getResources().getDisplayMetrics().density;
        return (int)((float)dp * density + 0.5f);
    }

    /**
     *               ___     ___   ____    ___ ___    ___  ____  ___________    __  __  ___
     *              ||\\\   |||   |||||\  |||||||   /||| |||||| \\\\\__\\\/   |||\/|| /||\\
     *             |||\\\   |||   |||| || ||| ||||  ///||| ||||| ___\/|| //   |||  ||///|||\\
     *            |||||\\\  |||   ||||_//|||   |||||/ ||||||||||||/  ||//    |||  ||//  |||\\
     *           ||/\\\ \\\ |||   |||\\  |||   ||///  ||||||||||||\\  //     |||  ||\\  |||//
     *          ||/__\\\_\\\|||   |||| \\||||||||/    ||\// |||| \\\//       |||  || \\ |\//
     *         ||////  \\\\\||"   """"  \\""""""/    |\//  ""    \\/        """  ""  \\ \//
     *
     *         METHODS FOR SCROLLING!
     *
     */

    public void stopScroll() {
        this.flinger.stop();
    }

    @Override
    public void onShowPress(MotionEvent e) { }

    @Override
    public void onLongPress(MotionEvent e) {
        int val = is_selected((int)e.getX(), (int)e.getY());
        if (val != -1) {
            // Only a long press enters drag selection. A single tap starts a selection without it.
            this.MOTION_CHANGE = true;
            if (this.onSelectListener != null) this.onSelectListener.onSelectionStart(val);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int val = is_selected((int)e.getX(), (int)e.getY());
        if (val != -1) { // если не -1, значит в отображаемой зоне
            this.MOTION_CHANGE = false;

            if (this.onSelectListener != null) {
                this.onSelectListener.onSelectionStart(val);
            }
        }

        return true;
    }

    /**
     * При касании - остановка флингера
     * @param e
     * @return
     */
    @Override
    public boolean onDown(MotionEvent e) { // true нужен, чтобы получать остальные жесты
        in_slider_y = in_slider((int)e.getX(), (int)e.getY()); // если -1, то в слайдере не находимся, иначе смещение от верха слайдера

        this.flinger.stop();
        this.oldY = e.getY();

        // Must return true or the gesture detector sends no later scroll or fling events.
        return true;
    }

    /**
     * При скроллинге
     * @param e1
     * @param e2
     * @param distanceX
     * @param distanceY
     * @return
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (this.onScrollListener == null) return true;

        if (in_slider_y != -1) { // если мы в слайдере
            if (Math.abs(	this.oldY-e2.getY()) >= this.slider_step) { // и мы можем это провернуть
                // Each slider_step of finger travel moves the view by lines / (slider_max /
                // slider_step). With step 3, slider_max 1500 (500 steps) and 10000 lines, that is
                // 20 lines per step, so a 9 px drag moves 60 lines. When there are fewer lines
                // than steps, the integer result is 0 and dragging does nothing.
                int dy = ((int)Math.abs(this.oldY-e2.getY())/this.slider_step)*((int)(this.onScrollListener.getLinesCount()/(this.slider_max/this.slider_step))); // вычисляем изменения по шкале

                if (this.oldY < e2.getY()) { // down move
                    scrollDown(dy, true);
                } else { // move up
                    scrollUp(dy, true);
                }

                this.oldY = e2.getY();

                invalidate();
            }
        } else { // если в экране отображения
            // Outside the slider, one line moves per gesture update once the finger passes a row
            // height, however far it went. Moving the finger up scrolls down, the reverse of the
            // slider.
            if (Math.abs(this.oldY - e2.getY()) > this.hexDisplay.dp_y) { // прокручиваем на строку
                if (this.oldY > e2.getY()) { // move down
                    scrollDown(1,false);
                } else {
                    scrollUp(1,false);
                }

                this.oldY = e2.getY();

                invalidate();
            }
        }

        return true;
    }

    /**
     * при сдвигании...
     * @param e1
     * @param e2
     * @param velocityX
     * @param velocityY
     * @return
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings slower than 2000 px/s along Y are ignored.
        if (Math.abs(velocityY) > 2000) {
            if (in_slider_y != -1) { // слайдер
                flinger.flingSlider((int)Math.abs(e1.getY() - e2.getY()), velocityX, velocityY);
            } else {
                flinger.fling((int)Math.abs(e1.getY() - e2.getY()), velocityX, velocityY);
            }
        }

        return true;
    }

    /**
     * касание экрана, обработка
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // During a selection drag, events skip the gesture detector, so no scroll or fling starts.
        if (this.MOTION_CHANGE) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    this.MOTION_CHANGE = false;

                    if (this.onSelectListener != null) this.onSelectListener.onSelectionStop();

                    return true;

                case MotionEvent.ACTION_MOVE:
                    int val = is_selected((int)event.getX(), (int)event.getY());

                    if (val != -1) {
                        // While selecting, a move over the last row scrolls down one line and a
                        // move over the first row scrolls up. Each move event repeats this.
                        if (val >= (this.hexDisplay.view_w_col*(this.hexDisplay.view_h_col-1))) scrollDown(1,false); // у нижнего края - прокрутка вниз
                        if (val < this.hexDisplay.view_w_col) {
                            scrollUp(1, false);
                        }

                        if (this.onSelectListener != null) this.onSelectListener.onSelectionContinue(val);
                    }

                    return true;
            }
        } else {
            return this.gestureDetector.onTouchEvent(event);
        }

        return true;
    }

    /**
     * класс, отвечающий за процесс скроллинга после motion для данного View
     */
    private class Flinger implements Runnable {
        private Scroller scroller;
        private int lastY;
        private int coof;

        private Flinger() {
            this.scroller = new Scroller(HexDraw.this.context);
            this.lastY = 0;
            this.coof = 1;
        }

        public void fling(int max, float velX, float velY) {
            // A shorter gesture gives a bigger divider and so a smaller range. Height 1200, 20
            // rows and a 300 px gesture give divider 4 and move = 15 lines. A full-height gesture
            // gives 60.
            int divider = (HexDraw.this.now_height/Math.max(1, Math.min(max, HexDraw.this.now_height)));

            divider = Math.max(1, divider); // чем короче жест, тем меньше прокрутка
            int move = 3*(HexDraw.this.hexDisplay.view_h_col)/divider;

            // Velocity is negated so an upward fling gives positive y, which run() turns into
            // scrollDown. The min/max Y bounds keep the total within ±move.
            this.scroller.fling(0, 0, -(int)(velX*0.75f), -(int)(velY*0.75f), 0, 0, -move, move);
            // When the scroller ends short of move, each step is multiplied so the total still
            // nears move. For example, move 15 and a final y of 5 give coof 3. This is never below
            // 1.
            this.coof = Math.max(1, Math.abs(move/Math.max(1, Math.abs(this.scroller.getFinalY()))));

            lastY = 0;
            HexDraw.this.post(this);
        }

        public void flingSlider(int max, float velX, float velY) {
            int divider = (HexDraw.this.now_height/Math.max(1, Math.min(max, HexDraw.this.now_height)));

            divider = Math.max(1, divider);
            int move;

            int lines = 1;
            if (HexDraw.this.onScrollListener != null) lines = (int)HexDraw.this.onScrollListener.getLinesCount();

            move = Math.max(1, lines)/divider;

            // On the slider the range is the whole line count divided by the divider. Velocity
            // keeps its sign because the slider moves with the finger.
            this.scroller.fling(0, 0, (int)(velX*3.0f), (int)(velY*3.0f), 0, 0, -move, move);
            this.coof = Math.max(1, Math.abs(move /Math.max(1, Math.abs(this.scroller.getFinalY()))));

            lastY = 0;
            HexDraw.this.post(this);
        }

        public void stop() {
            this.scroller.forceFinished(true);
        }

        @Override
        public void run() {
            if (HexDraw.this.onScrollListener == null) return;

            if (this.scroller.isFinished()) {
                return; // scrolling is over
            }

            boolean more = this.scroller.computeScrollOffset();
            int y = this.scroller.getCurrY();

            boolean ret;
            if (lastY > y) {
                int scroll = lastY - y;
                ret = HexDraw.this.scrollUp(scroll*this.coof, true);
                // Stops the fling as soon as the listener reports it could not scroll, not only
                // when the scroller ends.
                more &= ret;
            } else if (lastY < y) {
                int scroll = y - lastY;
                ret = HexDraw.this.scrollDown(scroll*this.coof, true);
                more &= ret;
            }

            lastY = y;
            HexDraw.this.invalidate();

            if (more) { // необходимо продолжать
                // Reposts itself every 10 ms on the view's thread until the scroller or the
                // listener says stop.
                HexDraw.this.postDelayed(this, 10);
            }
        }
    }

    /**
     * интерфейс, имплементация которого нужна для корректного отображения и обработки отображения
     */
    public interface OnScrollListener {
        public boolean scrollUp(int lines, boolean isRunnable);
        public boolean scrollDown(int lines, boolean isRunnable);
        public long getCurrentLine();
        public long getLinesCount();
    }

    /**
     * Setting for on scroll pressed!
     * @param listener
     */
    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    /**
     * Методы для вызова при скролле виджета
     * @param lines
     * @param isRunnable
     * @return
     */
    private boolean scrollUp(int lines, boolean isRunnable) {
        if (this.onScrollListener == null) return false;

        boolean res = this.onScrollListener.scrollUp(lines, isRunnable);
        this.setSliderPosition();

        return res;
    }

    /**
     * скроллинг вниз
     * @param lines
     * @param isRunnable
     * @return
     */
    private boolean scrollDown(int lines, boolean isRunnable) {
        if (this.onScrollListener == null) return false;

        boolean res = this.onScrollListener.scrollDown(lines, isRunnable);
        this.setSliderPosition();

        return res;
    }

    public boolean scrollUp(int lines) {
        return scrollUp(lines, false);
    }

    public boolean scrollDown(int lines) {
        return scrollDown(lines, false);
    }

    /**
     * изменение slider'а
     */
    private void setSliderPosition() {
        if (this.onScrollListener == null) return;

        // This must run before displaySlider(), which is false while slider_show is false.
        this.showSlider();

        if (displaySlider()) { // если можно отобразить слайдер
            long c = this.onScrollListener.getLinesCount();
            long pos = this.onScrollListener.getCurrentLine();

            if (pos >= c) {
                this.slider_pos = this.slider_max;
            } else  if (pos == 0) {
                this.slider_pos = 0;
            } else {
                this.slider_pos = (int)((pos*this.slider_max)/c);
            }
        }
    }

    /**
     * узнать, можно ли отображать слайдер?
     * @return
     */
    private boolean displaySlider() {
        // Shown only when there are more lines than slider_step positions in the height. Height
        // 1500 with step 3 needs over 500 lines.
        return ((this.slider != null) && (this.onScrollListener != null) && this.slider_show && (this.onScrollListener.getLinesCount() > (this.now_height/this.slider_step)));
    }

    /**
     * показать слайдер
     */
    private void showSlider() {
        // Dropping the pending hide restarts the timer, so the slider hides SLIDER_TM after the
        // last scroll, not the first.
        this.slider_handler.removeCallbacksAndMessages(null); // удаляем все предыдущие

        this.slider_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HexDraw.this.slider_show = false;
                HexDraw.this.invalidate();
            }
        }, SLIDER_TM);

        this.slider_show = true;
    }

    /**
     * Интерфейс, отвечающий за функции при select события
     */
    public interface OnSelectListener {
        public void onSelectionStart(int index);
        public void onSelectionContinue(int index);
        public void onSelectionStop();
        public long getSelectedBytesCount();
    }

    /**
     * Интерфейс, отвечающий за рисование
     */
    public interface OnConfigureListener {
        public void onConfigure(); // изначальное конфигурирование для отрисовки
        public void onUpdate();    // обновление
        public void onDestroy();  // завершение работы виджета
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }


    /**
     * SERVICE
     * Родительская
     */
    public void setOnConfigureListener(OnConfigureListener onConfigureListener) {
        this.onConfigureListener = onConfigureListener;
    }

    // SERVICE

    class Display { // field for saving data

        public int margin_top = 0;
        public int mode_dec_hex;
        public int margin_left;
        public int    text_size;
        public int dp_x; // width in psx
        public int dp_y; // height in psx
        public int    addr_len;

        public int    addrs_width;
        public int    ascii_width;
        public int hex_width;
        public int    view_w_col;
        public int    view_h_col;

        public int    group;
        public int    encode_bytes;
        public boolean display_addrs, display_text;

        private Display() {}
    }

}
