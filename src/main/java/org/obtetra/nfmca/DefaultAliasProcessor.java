package org.obtetra.nfmca;

/**
 * Placeholder alias processor; does nothing.
 */
public class DefaultAliasProcessor {
    /**
     * Accepts any alias, including null, and changes no state.
     */
    public void checkAndProcess(String alias) {
    }
}
