/*
 * Exercises a set of helper utilities and custom widgets under Robolectric and prints what each
 * produces rather than asserting it. libraryPieces runs self-contained calls in sequence with
 * nothing shared between them. widgets and videoList build views on an AppTheme-wrapped context
 * and render them through draw, which measures, lays out and paints a view into a bitmap so pixels
 * and child rows can be read back. Native graphics mode makes those pixels real drawing output.
 */
package examples;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.ContextThemeWrapper;

import androidx.core.util.Pools;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.attrs.ViewIds;
import app.codec.LengthPrefixedParser;
import app.disposable.CompositeDisposable;
import app.message.MessageBuilder;
import app.pool.ObjectPools;
import app.support.LazyKt;
import app.support.LazyValue;
import app.support.PairKt;
import app.support.ThrowablesKt;
import app.task.ScheduledTask;
import cn.synenia.jkf.screenshare.phone.R;
import cn.synenia.jkf.screenshare.phone.annotation.AnnotationView;
import cn.synenia.jkf.screenshare.phone.annotation.ColorRadioButton;
import cn.synenia.jkf.screenshare.phone.annotation.ColorRadioGroup;
import cn.synenia.jkf.multimedia.adapter.VideoListAdapter;
import cn.synenia.jkf.multimedia.bean.VideoBean;
import cn.synenia.jkf.widget.HomeItemButton;
import flow.FlowKt;
import flow.Sequence;
import kotlin.LazyThreadSafetyMode;
import math.ModularMath;
import mediatype.MediaTypeFlags;
import metrics.ViewportMetrics;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

/**
 * One short run through the helper pieces and widgets, as a caller would use them; it prints what
 * each call gives. Run: mvn -B -o test -Dtest=examples.HelpersExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersExample {

    @Test
    public void libraryPieces() throws Exception {
        CompositeDisposable disposables = new CompositeDisposable();
        List<String> log = new ArrayList<>();
        // One action is added and the composite disposed; the second add comes after dispose, so
        // the log and the returned flag show how the composite treats an addition once it is
        // disposed.
        disposables.add(() -> log.add("first disposed"));
        disposables.dispose();
        boolean late = disposables.add(() -> log.add("late one disposed at once"));
        System.out.println("disposables: " + log + ", late add returned " + late);

        // The counter is kept in an array so the lambda can bump it, and the label carries the
        // count, so a second run of the initializer would show as "computed 2".
        int[] calls = {0};
        LazyValue lazy = LazyKt.lazyMode(LazyThreadSafetyMode.SYNCHRONIZED, () -> "computed " + (++calls[0]));
        // String concatenation evaluates left to right, so isInitialized is read before the first
        // getValue asks for the value.
        System.out.println("lazy: initialized=" + lazy.isInitialized() + ", value=" + lazy.getValue()
                + ", again=" + lazy.getValue() + ", default=" + LazyKt.lazyDefault(() -> 42).getValue());

        Exception main = new Exception("main");
        ThrowablesKt.addSuppressed(main, new IllegalStateException("cleanup"));
        // Taking the text up to the first '\n' requires the trace to contain a line break;
        // otherwise indexOf gives -1 and substring throws.
        String trace = ThrowablesKt.stackTraceString(main);
        System.out.println("throwables: suppressed=" + Arrays.toString(main.getSuppressed())
                + ", trace starts \"" + trace.substring(0, trace.indexOf('\n')) + "\"");
        System.out.println("pair: " + PairKt.pairOf("ip", 6666));

        // The casts are needed because Sequence is used raw; the step lambda turns 9 into 10 and
        // returns null once n reaches 10.
        Sequence numbers = FlowKt.iterate(1, n -> (Integer) n < 10 ? (Integer) n + 1 : null);
        // The predicate keeps even numbers and the mapping squares them, so 4 passes and becomes
        // 16; evenSquares is walked twice, once by toList and once by first.
        Sequence evenSquares = FlowKt.map(FlowKt.filter(numbers, n -> (Integer) n % 2 == 0), n -> (Integer) n * (Integer) n);
        System.out.println("flow: even squares " + FlowKt.toList(evenSquares) + ", first " + FlowKt.first(evenSquares));
        // The test runs before multiplying, so the lambda takes 1 to 3, 9, 27, 81 and still 81 to
        // 243, and returns null only when given 243.
        Sequence powers = FlowKt.generate(() -> 1, n -> (Integer) n < 100 ? (Integer) n * 3 : null);
        System.out.println("flow: powers of 3 " + FlowKt.toList(powers));
        // Backed by a single Iterator, so this sequence can be walked once, and the for-each below
        // consumes it.
        Sequence once = FlowKt.asSequence(Arrays.asList("a", "b").iterator());
        StringBuilder joined = new StringBuilder();
        for (Object o : FlowKt.asIterable(once)) joined.append(o);
        System.out.println("flow: iterator as sequence " + joined);
        // The block casts its raw arguments and hands the collector a sequence over x, y and z
        // together with the continuation it was given.
        Sequence emitted = FlowKt.sequence((collector, continuation) ->
                ((flow.Collector) collector).collect(FlowKt.asSequence(Arrays.asList("x", "y", "z").iterator()),
                        (kotlin.coroutines.Continuation) continuation));
        System.out.println("flow: from a collecting block " + FlowKt.toList(emitted));

        // 1 | 2 | 4 sets three flag bits at once, the value 7; the second call passes only bit 4,
        // for comparison.
        System.out.println("media types: " + MediaTypeFlags.INSTANCE.describeMediaTypes(1 | 2 | 4)
                + " / " + MediaTypeFlags.INSTANCE.describeMediaTypes(4));

        Map<String, byte[]> txt = new HashMap<>();
        // Each entry is one length byte followed by that many bytes: 9 then "name=TV-1", then 4
        // then "flag", which has no '='.
        byte[] record = {9, 'n', 'a', 'm', 'e', '=', 'T', 'V', '-', '1', 4, 'f', 'l', 'a', 'g'};
        LengthPrefixedParser.parseInto(txt, record);
        // Both lookups expect the parser to have stored keys "name" and "flag"; a missing key
        // gives null, and the String constructor or .length then throws.
        System.out.println("TXT: name=" + new String(txt.get("name"), StandardCharsets.UTF_8)
                + ", flag has " + txt.get("flag").length + " bytes");

        System.out.println("alignToStep: (2,10,3)=" + ModularMath.alignToStep(2, 10, 3)
                + ", (10,2,-3)=" + ModularMath.alignToStep(10, 2, -3));
        System.out.println("message: " + MessageBuilder.buildMessage(1, "hello"));
        ViewportMetrics metrics = new ViewportMetrics(1.5, 0.2, 3, 250L, 2);
        System.out.println("metrics: ratio=" + metrics.getRatio() + " threshold=" + metrics.getThreshold()
                + " count=" + metrics.getCount() + " duration=" + metrics.getDurationMillis() + " lines=" + metrics.getLines());

        // Identity, not equality, is compared, and the second acquire runs before list is rendered
        // into the string, so the printout shows the list as the pool handed it back.
        Pools.Pool<List<Object>> lists = ObjectPools.createDefault();
        List<Object> list = lists.acquire();
        list.add("item");
        lists.release(list);
        System.out.println("pool: the same list comes back " + (lists.acquire() == list) + ", cleared to " + list);

        CountDownLatch ran = new CountDownLatch(1);
        Timer timer = new Timer();
        // Timer.schedule takes a TimerTask, so ScheduledTask is one; the task only counts the
        // latch down after a 10 ms delay.
        timer.schedule(new ScheduledTask() {
            @Override
            public void run() {
                ran.countDown();
            }
        }, 10);
        // await gives false if the task has not run within 2 seconds; cancel then ends the timer's
        // thread, which new Timer() creates as a non-daemon thread.
        System.out.println("scheduled task ran: " + ran.await(2, TimeUnit.SECONDS));
        timer.cancel();

        // The two non-ASCII characters take three bytes each in UTF-8, so the body is 9 bytes,
        // while the reader, decoding with the charset from the media type, yields 5 chars.
        ResponseBody body = ResponseBody.create(MediaType.parse("text/plain; charset=utf-8"), "下载 ok".getBytes(StandardCharsets.UTF_8));
        char[] chars = new char[16];
        // A single read into the 16-char buffer; n is the number of chars actually read, used to
        // cut the string.
        int n = body.charStream().read(chars);
        System.out.println("response body: " + body.contentLength() + " bytes, reads \"" + new String(chars, 0, n) + "\"");
        System.out.println("authenticator copy answers " + okhttp3.Authenticator.NONE.authenticate(null, null));
    }

    @Test
    public void widgets() {
        // Wrapping the application in AppTheme lets the widgets resolve theme attributes when they
        // are built.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

        // Attributes are given as strings, as in layout XML; red below gets only a colour and
        // leaves borderWidth out.
        AttributeSet swatch = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.color, "#FF2196F3")
                .addAttribute(R.attr.borderWidth, "6").build();
        ColorRadioButton blue = new ColorRadioButton(context, swatch);
        // Each button needs an id, because the group's listener reports ids and picked collects
        // them.
        blue.setId(View.generateViewId());
        ColorRadioButton red = new ColorRadioButton(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.color, "#FFFF0000").build());
        red.setId(View.generateViewId());
        ColorRadioGroup group = new ColorRadioGroup(context, null);
        LinearLayout row = new LinearLayout(context);
        // The buttons sit in a LinearLayout one level below the group, not directly in it.
        row.addView(blue);
        row.addView(red);
        group.addView(row);
        List<Integer> picked = new ArrayList<>();
        group.setOnCheckedChangeListener((g, id) -> picked.add(id));
        blue.performClick();
        // %08X needs the tag to be an Integer or Long; any other type makes printf throw
        // IllegalFormatConversionException.
        System.out.printf("color group: blue tag %08X, clicked blue -> blue %b red %b, listener heard %d%n",
                blue.getTag(), blue.isChecked(), red.isChecked(), picked.size());
        red.performClick();
        System.out.printf("color group: clicked red -> blue %b red %b, listener heard %d%n",
                blue.isChecked(), red.isChecked(), picked.size());
        // Sampled on a 60x60 render: (30, 2) is near the top edge, (10, 30) is inside on the left,
        // and (30, 30) is the centre.
        Bitmap drawn = draw(red, 60, 60);
        System.out.printf("checked red swatch pixels: rim %08X, inner %08X, centre (check icon) %08X%n",
                drawn.getPixel(30, 2), drawn.getPixel(10, 30), drawn.getPixel(30, 30));

        HomeItemButton home = new HomeItemButton(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.src, "@drawable/color_checked")
                .addAttribute(R.attr.title, "视频").build());
        // Looked up by id in the item's own views; findViewById returns null if either id is
        // absent, and the print would then throw.
        TextView title = home.findViewById(ViewIds.homeItemTitle);
        android.widget.ImageView icon = home.findViewById(ViewIds.homeItemIcon);
        System.out.println("home item: title \"" + title.getText() + "\", icon " + icon.getDrawable());

        AnnotationView pad = new AnnotationView(context, null);
        // Drawing once first measures and lays the pad out at 100x100, so the touches land in a
        // sized view.
        draw(pad, 100, 100);
        long t = SystemClock.uptimeMillis();
        // All four events share one timestamp and run along y = 50 from x = 10 to x = 90, so pixel
        // (40, 50) lies on that path and (40, 90) lies off it.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 90, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 50, 0));
        // Each draw renders a fresh bitmap of the pad after the stroke.
        System.out.printf("annotation: stroke pixel %08X, untouched pixel %08X%n",
                draw(pad, 100, 100).getPixel(40, 50), draw(pad, 100, 100).getPixel(40, 90));
    }

    @Test
    public void videoList() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The last field is equal for a and b and differs for c, which the header column printed
        // below can show.
        List<VideoBean> videos = Arrays.asList(
                new VideoBean("a.mp4", "/sdcard/a.mp4", "1 MB", 1, 5000, "00:05", 0L, "2026/12/15"),
                new VideoBean("b.mp4", "/sdcard/b.mp4", "2 MB", 2, 65000, "01:05", 0L, "2026/12/15"),
                new VideoBean("c.mp4", "/sdcard/c.mp4", "3 MB", 3, 3000, "00:03", 0L, "2026/12/14"));
        VideoListAdapter adapter = new VideoListAdapter(context, videos);
        List<String> clicked = new ArrayList<>();
        adapter.setListener((bean, position) -> clicked.add(bean.getName() + " at " + position));
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // RecyclerView creates rows only during layout, so drawing it at 480x1200 is what fills
        // getChildCount; rows beyond that height are not children.
        draw(list, 480, 1200);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView time = row.findViewById(ViewIds.time);
            System.out.println("video row " + i + ": header " + (time.getVisibility() == View.VISIBLE ? time.getText() : "-")
                    + ", " + ((TextView) row.findViewById(ViewIds.name)).getText()
                    + " " + ((TextView) row.findViewById(ViewIds.duration)).getText()
                    + " [" + ((TextView) row.findViewById(ViewIds.action)).getText() + "]");
        }
        // Expects at least three rows to have been laid out, since getChildAt(2) is null
        // otherwise; the tap goes to the third row's action view, and the listener records bean
        // name and position.
        list.getChildAt(2).findViewById(ViewIds.action).performClick();
        System.out.println("video list: action tapped on " + clicked);
    }

    private static Bitmap draw(View view, int w, int h) {
        // EXACTLY specs force the given size whatever the view would ask for, and layout places it
        // at the origin, so the bitmap and the view match pixel for pixel.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
