/*
 * Holds a status and a result in private fields with no getters, so subscribers learn of the
 * result from its type alone.
 */
package com.zenvinix.mobile.podibusiness.data;

/**
 * Posted by ChallengesRequest when the request fails: a status and a result, both null there.
 */
public class ResultPair {

    private String status;
    private String result;

    public ResultPair(String status, String result) {
        this.status = status;
        this.result = result;
    }
}
