/* Stand-in for the game engine, which is native and not part of this project: it keeps, in order,
 * the events that GameRenderer hands it, each as its name followed by its args, so a run can read what reached the game. */
package com.welbelia.engine;

import java.util.ArrayList;
import java.util.List;

public class GameEngine {
    public static final List<String> events = new ArrayList<String>();

    public static void raiseEvent(String name, String[] args) {
        events.add(args.length == 0 ? name : name + " " + String.join(" ", args));
    }
}
