/*
 * Keeps a fixed set of AWS region codes that a static block fills once. The set answers membership
 * checks and can be read out as an array.
 */
package com.torneno.connectedsystems.constants;

import java.util.LinkedHashSet;
import java.util.Set;

public final class AwsRegions {

  private AwsRegions(){}

  private static Set<String> regionCodes;

  static {

    // LinkedHashSet keeps insertion order, so getRegionCodes returns the codes in the order listed
    // below, starting with ap-east-1.
    regionCodes = new LinkedHashSet<>();

    regionCodes.add("ap-east-1");
    regionCodes.add("ap-south-1");
    regionCodes.add("ap-northeast-3");
    regionCodes.add("ap-northeast-2");
    regionCodes.add("ap-southeast-1");
    regionCodes.add("ap-southeast-2");
    regionCodes.add("ap-northeast-1");
    regionCodes.add("us-gov-east-1");
    regionCodes.add("us-gov-west-1");
    regionCodes.add("ca-central-1");
    regionCodes.add("cn-north-1");
    regionCodes.add("cn-northwest-1");
    regionCodes.add("eu-central-1");
    regionCodes.add("eu-west-1");
    regionCodes.add("eu-west-2");
    regionCodes.add("eu-west-3");
    regionCodes.add("eu-north-1");
    regionCodes.add("me-south-1");
    regionCodes.add("sa-east-1");
    regionCodes.add("us-east-2");
    regionCodes.add("us-east-1");
    regionCodes.add("us-west-1");
    regionCodes.add("us-west-2");
  }

  /**
   * The match is exact and case-sensitive, so US-EAST-1 returns false. A null code also returns
   * false.
   */
  public static boolean isValidRegion(String regionCode) {
    return regionCodes.contains(regionCode);
  }

  /**
   * Each call returns a new array, so changing the array leaves the set unchanged.
   */
  public static String[] getRegionCodes() {
    return regionCodes.toArray(new String[0]);
  }

}
