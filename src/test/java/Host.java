import javax.microedition.lcdui.Display;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, as the README's headless command does, and
 * drives it as a user would (raw key codes into the canvas, waiting on the MIDlet's own state).
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Host() {
    }

    /** The host's arguments that give the MIDlet the JAD's properties (Multi-Language-Options: en,de). */
    static final String[] JAD = {"--propertiesjad", new java.io.File("AppTHQjuiced2.jad").getAbsolutePath()};

    /** Starts the MIDlet through startApp, with the host's extra arguments, and waits until it has made its canvas current. */
    static void launch(String... hostArgs) throws Exception {
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--rms", "memory"));
        args.addAll(java.util.Arrays.asList(hostArgs));
        args.addAll(java.util.Arrays.asList("--appclassloader", "system", "AppTHQjuiced2"));
        org.microemu.app.Headless.main(args.toArray(new String[0]));
        waitFor("the canvas to be current", () -> AppTHQjuiced2.instance != null
            && Display.getDisplay(AppTHQjuiced2.instance).getCurrent() == AppTHQjuiced2.canvas);
    }

    /**
     * Starts as launch does and gets past the language list that the boot shows when several languages are offered
     * (all five without a JAD): FIRE selects the first language, as a user would, and the splash follows at once.
     */
    static void start(String... hostArgs) throws Exception {
        launch(hostArgs);
        waitForState(3);
        AppTHQjuiced2.canvas.keyPressed(FIRE);
        AppTHQjuiced2.canvas.keyReleased(FIRE);
    }

    /** Waits for the state machine to enter the given state, read under the MIDlet's lock so that its entry is done. */
    static void waitForState(int state) throws Exception {
        waitFor("state " + state, () -> {
            synchronized (AppTHQjuiced2.lock) {
                return AppTHQjuiced2.currentState == state;
            }
        });
    }

    static void waitFor(String what, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + AppTHQjuiced2.currentState + ")");
            Thread.sleep(20);
        }
    }

    /**
     * Presses a soft key as the emulator does: runs the command that the device put on it. The default device puts
     * BACK commands on "SOFT1" (left) and OK commands on "SOFT2" (right).
     */
    static void softKey(String name) throws Exception {
        for (Object o : org.microemu.device.DeviceFactory.getDevice().getSoftButtons()) {
            org.microemu.device.impl.SoftButton button = (org.microemu.device.impl.SoftButton) o;
            if (button.getName().equals(name)) {
                org.microemu.DisplayAccess host = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
                host.commandAction(button.getCommand(), host.getCurrent());
            }
        }
        Thread.sleep(300);
    }

    /** From the first menu's first item: Race, the set-up as it stands, the briefing, then the countdown to driving. */
    static void raceFromMenu() throws Exception {
        press(FIRE);
        waitForState(9);
        press(FIRE);
        waitForState(23);
        press(FIRE);
        waitForState(25);
    }

    /** From the first menu's first item: Options, Language, the second language; waits for the menu in it. */
    static void switchToSecondLanguage() throws Exception {
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForState(19);
        press(DOWN);
        press(FIRE);
        waitForState(3);
        press(DOWN);
        press(FIRE);
        waitForState(13);
        waitForState(4);
    }

    /** Presses and releases a key on the canvas, with time for a few ticks between. */
    static void press(int keyCode) throws Exception {
        AppTHQjuiced2.canvas.keyPressed(keyCode);
        Thread.sleep(200);
        AppTHQjuiced2.canvas.keyReleased(keyCode);
        Thread.sleep(300);
    }
}
