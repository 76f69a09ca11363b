/*
 * Drives GameCanvas.fire directly with fixed crosshair and target positions to check hit rules and
 * vibration. shoot places both positions by reflection, swaps MicroEmulator's device for a
 * counting proxy during the shot and returns the change in hits. Every test reuses the one MIDlet
 * started in start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class GameCanvasTest {

    private static MenuScreen menu;
    /**
     * Static so the proxy's lambda can count into it; fireVibratesOnlyWithVibrationOn resets it
     * before counting.
     */
    private static int vibrations;

    @BeforeClass
    public static void start() throws Exception {
        menu = Phone.start();
    }

    @Test
    public void hitNeedsTheCentreOnTheTargetAboveTheLineAndTheGrenadeAlwaysHits() throws Exception {
        // With weapon 1 and the target at 50, 50: the crosshair at 60, 60 hits, at 60, 100 misses
        // and at 0, 60 misses.
        GameCanvas game = startGame(1);
        assertEquals(1, shoot(game, 60, 60));
        assertEquals(0, shoot(game, 60, 100));
        assertEquals(0, shoot(game, 0, 60));
        // All three shots count, the two misses as well.
        assertEquals((byte) 3, Phone.get(game, "shots"));
        // Weapon 3 hits even from 0, 0, far from the target.
        assertEquals(1, shoot(startGame(3), 0, 0));
    }

    @Test
    public void fireVibratesOnlyWithVibrationOn() throws Exception {
        vibrations = 0;
        // The second flag is vibration; the shot below must not vibrate while it is false.
        Phone.quiz(menu).renderer.setSoundFlags(true, false);
        shoot(startGame(2), 0, 0);
        assertEquals(0, vibrations);
        Phone.quiz(menu).renderer.setSoundFlags(true, true);
        shoot(startGame(2), 0, 0);
        assertEquals(1, vibrations);
    }

    private static GameCanvas startGame(int weapon) throws Exception {
        GameCanvas game = new GameCanvas();
        game.startGame(Phone.quiz(menu), Display.getDisplay(menu.midlet), (byte) weapon, "Оля", menu.midlet);
        return game;
    }

    /** Fires with the crosshair at x, y and the target at 50, 50; returns the hits it scored. */
    private static int shoot(GameCanvas game, int x, int y) throws Exception {
        // Set after startGame so that fire sees only these positions.
        Phone.set(game, "cursorX", x);
        Phone.set(game, "cursorY", y);
        Phone.set(game, "targetX", 50);
        Phone.set(game, "targetY", 50);
        byte hits = (Byte) Phone.get(game, "hits");
        // The proxy counts every vibrate call and forwards all calls to the real device, so firing
        // behaves as usual.
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        ++vibrations;
                    }
                    return method.invoke(device, args);
                }));
        try {
            game.fire();
        } finally {
            // Restored in finally so later shots get the real device even if fire throws.
            DeviceFactory.setDevice(device);
        }
        // hits is a byte field, so the difference is the number of hits this one shot scored.
        return (Byte) Phone.get(game, "hits") - hits;
    }
}
