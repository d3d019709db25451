// Stand-in for the uni-app runtime's registration failure.
package com.taobao.weex.common;

public class WXException extends Exception {
}
