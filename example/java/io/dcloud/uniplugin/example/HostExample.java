/*
 * Reads a script file and plays it against one component mounted through PageHost, printing every
 * step and the events it caused. Blank lines and lines starting with # are skipped. Every other
 * line goes to runStep, which dispatches on its first word. prop and call reach the component by
 * reflection over its annotated methods, and the other words drive the host's lifecycle and device
 * state. After each step, even a failed one, the main looper is idled and only the events not yet
 * printed are shown; mPrinted counts the ones already printed. A failing step is printed and the
 * script carries on.
 */
package io.dcloud.uniplugin.example;

import android.content.Intent;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Runs an <aliyun-rts-player> on a page and drives it from a script, one step a line:
 * mvn -q test -Dtest=HostExample -Dscript=example/play.txt
 * Every event the component fires is printed as its type and its data as JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final int HOST_HEIGHT_PX = 240;

    private PageHost mHost;
    private UniComponent<?> mComponent;
    private int mPrinted;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "example/play.txt");
        mHost = new PageHost();
        mComponent = mHost.mount("aliyun-rts-player", HOST_HEIGHT_PX);
        // Events fired while mounting are printed before the first step.
        printEvents();
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            String step = line.trim();
            if (step.isEmpty() || step.startsWith("#")) {
                continue;
            }
            System.out.println("> " + step);
            try {
                runStep(step);
            } catch (InvocationTargetException e) {
                // Method.invoke wraps the component's own exception in a wrapper that carries no
                // message of its own, so the cause is printed to show the real error.
                System.out.println("error: " + e.getCause());
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
            mHost.idle();
            printEvents();
        }
    }

    private void runStep(String step) throws Exception {
        // Splits on runs of whitespace; a step of one word gets an empty argument.
        String[] words = step.split("\\s+");
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "prop":
                // A limit of three keeps the value whole. For example, prop title hello world
                // gives the name title and the value hello world. A missing value becomes the
                // empty string, which any non-String parser then rejects.
                String[] propWords = step.split("\\s+", 3);
                // Properties are matched by their UniComponentProp name, not by the Java method
                // name, and the setter must take exactly one parameter.
                Method setter = findMethod(arg, 1, true);
                setter.invoke(mComponent, convert(setter.getParameterTypes()[0],
                        propWords.length > 2 ? propWords[2] : ""));
                break;
            case "call":
                // Each word after the name is one argument, so call seek 5000 looks for a
                // one-parameter method named seek. A bare call asks for -1 parameters, and no
                // method matches.
                Method method = findMethod(arg, words.length - 2, false);
                Object[] args = new Object[words.length - 2];
                for (int i = 0; i < args.length; i++) {
                    args[i] = convert(method.getParameterTypes()[i], words[i + 2]);
                }
                method.invoke(mComponent, args);
                break;
            case "pause":
                mHost.pause();
                break;
            case "resume":
                mHost.resume();
                break;
            case "destroy":
                mHost.destroy();
                break;
            case "pip":
                mHost.pictureInPicture(either(arg, "on", "off"));
                break;
            case "pip-feature":
                mHost.pictureInPictureFeature(either(arg, "on", "off"));
                break;
            case "pip-permission":
                mHost.pictureInPicturePermission(either(arg, "allowed", "denied"));
                break;
            case "tap":
                List<Intent> started = mHost.tap(either(arg, "positive", "negative"));
                for (Intent intent : started) {
                    System.out.println("intent " + intent.getAction() + " " + intent.getData());
                }
                break;
            case "stream":
                // Width comes first, then height, as in stream 1280 720; a missing height throws
                // and is printed as an error.
                mHost.stream(Integer.parseInt(arg), Integer.parseInt(words[2]));
                break;
            case "wait":
                mHost.waitMs(Long.parseLong(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /**
     * getMethods lists public methods only, inherited ones included, in no set order. Among
     * overloads with the same name and parameter count, which one is returned is therefore not
     * fixed.
     */
    private Method findMethod(String name, int parameterCount, boolean property) {
        for (Method method : mComponent.getClass().getMethods()) {
            boolean matches = property
                    ? method.isAnnotationPresent(UniComponentProp.class)
                    && method.getAnnotation(UniComponentProp.class).name().equals(name)
                    : method.isAnnotationPresent(UniJSMethod.class) && method.getName().equals(name);
            if (matches && method.getParameterCount() == parameterCount) {
                return method;
            }
        }
        throw new IllegalArgumentException((property ? "no property " : "no method ") + name
                + " taking " + parameterCount + " argument(s)");
    }

    /**
     * Only String, int, boolean and float parameters can be filled from the script; any other
     * type, boxed ones included, throws. Boolean.parseBoolean gives false for anything but true in
     * any letter case, so prop x yes sets false.
     */
    private static Object convert(Class<?> type, String value) {
        if (type == String.class) {
            return value;
        }
        if (type == int.class) {
            return Integer.parseInt(value);
        }
        if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        }
        if (type == float.class) {
            return Float.parseFloat(value);
        }
        throw new IllegalArgumentException("cannot convert to " + type.getName());
    }

    /**
     * True for yes, false for no; anything else is an error.
     */
    private static boolean either(String value, String yes, String no) {
        // Matching is exact and case-sensitive, so On is rejected.
        if (!value.equals(yes) && !value.equals(no)) {
            throw new IllegalArgumentException("expected " + yes + " or " + no + ", got " + value);
        }
        return value.equals(yes);
    }

    private void printEvents() {
        List<PageHost.Event> events = mHost.events();
        // mPrinted survives between calls, so each event prints once, as long as the host's list
        // only grows.
        for (; mPrinted < events.size(); mPrinted++) {
            System.out.println(events.get(mPrinted));
        }
    }
}
