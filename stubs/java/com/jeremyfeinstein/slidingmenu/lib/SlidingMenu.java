// Stand-in for the SlidingMenu library's menu view; only an unused field of MainActivity names it.
package com.jeremyfeinstein.slidingmenu.lib;

public class SlidingMenu {
}
