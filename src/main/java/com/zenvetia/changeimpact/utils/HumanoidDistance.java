package com.zenvetia.changeimpact.utils;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * Levenshtein distance on "stuttered" strings, so differences near the start cost more. Results
 * are cached in a synchronized LRU map of 10000 entries keyed by the ordered pair and the ratio.
 */
public class HumanoidDistance
{
    private static Map<String, Integer> knownDistances = Collections.synchronizedMap(new LRUMap<String, Integer>(10000));

    /**
     * @param distanceRatioToMaxWhenItIsTooFar if the    levenshtein_distance / max(str1.length, str2.length)   >   distanceRatioToMaxWhenItIsTooFar   then        Integer.MAX_VALUE  is returned
     */
    public static int distance(String first, String second, double distanceRatioToMaxWhenItIsTooFar)
    {
        // A null on either side always counts as too far.
        if (first == null && second != null) return Integer.MAX_VALUE;
        if (first != null && second == null) return Integer.MAX_VALUE;
        if (first == null && second == null) return Integer.MAX_VALUE;

        // The "\0" separator keeps ("ab","c") and ("a","bc") apart. The ratio is part of the key,
        // since it decides whether the result is MAX_VALUE.
        String key = first + "\0" + second + "\0" + distanceRatioToMaxWhenItIsTooFar;
        Integer val = knownDistances.get(key);
        if (val != null) return val;

        String stutteredFirst = stutter(first);
        String stutteredSecond = stutter(second);

        LevenshteinDistance levenshtein = new LevenshteinDistance();
        Integer ret = levenshtein.apply(stutteredFirst, stutteredSecond);
        int max = Math.max(stutteredFirst.length(), stutteredSecond.length());
        // For example, distance 10 with a max length of 30 gives 0.33, which exceeds 0.25 and
        // yields MAX_VALUE. Two empty strings give 0/0 = NaN, which compares false, so they return
        // 0.
        if (1.0 * ret / max > distanceRatioToMaxWhenItIsTooFar)
        {
            knownDistances.put(key, Integer.MAX_VALUE);
            return Integer.MAX_VALUE;
        }
        knownDistances.put(key, ret);
        return ret;
    }

    /**
     * Repeats the 1st character 5 times, the 2nd 4, the 3rd 3, the 4th 2 and the rest once.
     * "abcdef" becomes "aaaaabbbbcccddef", 16 characters.
     */
    private static String stutter(String text)
    {
        StringBuilder sb = new StringBuilder();
        int repeat = 5;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);

            for (int n = 0; n < repeat; n++) sb.append(c);

            if (repeat > 1) repeat--;
        }
        return sb.toString();
    }

    public static void main(String[] args)
    {
        System.out.println(distance("Vocation", "Zocation", 1.0));
        System.out.println(distance("Vocation", "Vocation.V2", 1.0));

        String s1 = "CalendaringService.wsdl";
        String s2 = "OMSOrderRetrievalService.wsdl";

        System.out.println(s1.length());
        System.out.println(s2.length());

        System.out.println(distance(s1, s2, 0.25));
    }
}
