package com.quanetix.android.billing;

/** Test switches of Trials. Off: no fake purchase service reply is ever used. */
public class TrialsTesting {

    public enum TestType { no_content, fake_jsons }

    public static boolean ON = false;
    public static TestType TEST_TYPE = TestType.no_content;
    public static String[] fakeJSONs = new String[0];
    public static int CUR_JSON = 0;
}
