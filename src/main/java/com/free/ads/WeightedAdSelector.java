/*
 * Picks an ad at random with a chance proportional to its positive weight, re-reading the weights
 * on each call.
 */
package com.free.ads;

import com.free.ads.bean.AdObject;

import java.util.List;
import java.util.Random;

/**
 * 按权重随机选择广告：每个广告被选中的概率与getWeight()成正比
 */
public class WeightedAdSelector {
    private final List<AdObject> ads;
    private final Random random = new Random();

    public WeightedAdSelector(List<AdObject> ads) {
        this.ads = ads;
    }

    /**
     * With no positive weight at all the first ad is taken.
     */
    public AdObject select() {
        int total = 0;
        for (AdObject ad : ads) {
            total += Math.max(ad.getWeight(), 0);
        }
        if (total <= 0) {
            // An empty list throws here.
            return ads.get(0);
        }
        // Weights 3, 0, 5 give a total of 8; pick 4 runs 1, 1, -4, so the third ad wins, while
        // picks 0 to 2 choose the first.
        int pick = random.nextInt(total);
        for (AdObject ad : ads) {
            pick -= Math.max(ad.getWeight(), 0);
            if (pick < 0) {
                return ad;
            }
        }
        return ads.get(ads.size() - 1);
    }
}
