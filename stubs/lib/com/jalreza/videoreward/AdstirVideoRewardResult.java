// Stand-in for the ad SDK's com.jalreza.videoreward.AdstirVideoRewardResult (not in this checkout):
// only passed through, so it has no members.
package com.jalreza.videoreward;

public class AdstirVideoRewardResult {
}
