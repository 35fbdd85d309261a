/*
 * Drives the app once, end to end, through HomeScreen. It installs the stub billing service and
 * purchase server, adds and configures a widget, and then fires the alarms that make the provider
 * redraw. The results are console text and two PNG images that png renders at a fixed width of
 * 1080 pixels. The class keeps the JUnit runner so that Robolectric can build the Android
 * environment, and main reaches that environment by running the class through JUnitCore.
 */
package com.gardatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.billing.PlayBilling;
import stubs.billing.PurchaseServer;

/**
 * Starts the app under Robolectric and plays the home screen: adds a 4x3 widget, opens its
 * configuration as a launcher does, presses Save, lets the provider and its services draw the
 * widget, then prints what the widget shows and writes PNGs of both screens under target/.
 * Not a test: it asserts nothing. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // Going through JUnitCore rather than calling start directly lets RobolectricTestRunner
        // build the simulated application first.
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exits with status 1 on any failure, so a script can tell that the run broke.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        // The device's side: Play's billing service (unpaid) and the purchase-check server.
        PurchaseServer purchases = new PurchaseServer();
        // Must be set before any screen opens, so that billing code finds the local PurchaseServer
        // under billing.server.
        System.setProperty("billing.server", purchases.getUrl());
        // Binding to PlayBilling.COMPONENT now reaches this stub, which lists extra_pack at $1.99,
        // and that is the price the buy button shows.
        shadowOf(HomeScreen.app()).setComponentNameAndServiceForBindService(PlayBilling.COMPONENT,
                new PlayBilling(HomeScreen.app(), Collections.singletonMap("extra_pack", "$1.99")));

        int id = HomeScreen.addWidget(OfficeWidgetProvider.class);
        Activity config = HomeScreen.configure(OfficeWidgetConfigurationGoogle.class, id).get();
        png(config.getWindow().getDecorView(), "start-configuration.png", 1920);
        Button buy = config.findViewById(R.id.buy_button_inapp);
        System.out.println("Buy button: " + buy.getText());
        // run delivers whatever Save broadcast or started before the home screen is brought up.
        config.findViewById(R.id.save_button).performClick();
        HomeScreen.run();
        // Back on the home screen, the app's monitor starts its refresh alarm, which redraws the widget.
        HomeScreen.showHome();
        // fireAlarm throws if nothing matching is scheduled, so the order matters: the monitor's
        // alarm fires first, and the counters alarm it sets up is looked up only afterwards.
        HomeScreen.fireAlarm(MonitorService.class.getName());
        HomeScreen.fireAlarm(OfficeWidgetProvider.ACTION_WIDGET_GET_COUNTERS);

        System.out.println("Widget " + id + " (" + OfficeWidgetProvider.class.getSimpleName() + ")");
        System.out.println("Tabs:");
        for (String tab : HomeScreen.tabs(id)) System.out.println("  " + tab);
        System.out.println("Rows of the selected tab:");
        for (String row : HomeScreen.rows(id)) System.out.println("  " + row);
        View widget = HomeScreen.widgetView(id);
        System.out.println("Widget text: " + HomeScreen.texts(widget));
        png(widget, "start-widget.png", 720);
    }

    /**
     * A view that was never attached has no size, so it is measured and laid out at exactly 1080
     * by height pixels. It is drawn over dark gray so that transparent themes stay visible, and
     * the PNG is written losslessly under target, creating that folder when needed.
     */
    private static void png(View view, String name, int height) throws IOException {
        int width = 1080;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        view.draw(canvas);
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getPath());
    }
}
