// Stand-in for the nend ad SDK (not served): the reward a rewarded video hands over when it is
// watched to the end.
package net.nend.android;

public final class NendAdRewardItem {
    /**
     * No currency name or amount, unlike nend's reward item.
     */
    NendAdRewardItem() {
    }
}
