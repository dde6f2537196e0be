// Stand-in for Baidu's navigation SDK (not served): the result of the navigation key check.
package com.baidu.navisdk.util.verify;

public interface BNKeyVerifyListener {
    void onVerifySucc();

    void onVerifyFailed(int errorCode, String message);
}
