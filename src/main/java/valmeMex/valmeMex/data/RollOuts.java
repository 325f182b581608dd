package valmeMex.valmeMex.data;

import java.util.EnumMap;
import java.util.Map;

/**
 * The web app's rollouts that native code checks, as the web app reported them.
 */
public class RollOuts {

    /**
     * The rollouts that native code checks; none yet.
     */
    public enum RollOutName {
    }

    /**
     * Until a name is declared, nothing can be stored: the only possible argument is null, and
     * EnumMap rejects a null key.
     */
    private final Map<RollOutName, Boolean> rollOuts = new EnumMap<>(RollOutName.class);

    public void setRollOut(RollOutName name, boolean inRollOut) {
        rollOuts.put(name, inRollOut);
    }
}
