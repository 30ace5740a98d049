/*
 * Plain holder for a user's rank result, total and missed steps.
 */
package com.torvalor.watchassistant;

public class UserRankResult {
    int res;
    int rank;
    int total;
    long ranktime;
    int missedsteps;
}
