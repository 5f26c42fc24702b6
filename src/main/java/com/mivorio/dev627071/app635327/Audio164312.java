package com.mivorio.dev627071.app635327;

/**
 * The Audio164311 screen under a second name.
 */
public class Audio164312 extends Audio164311 {
}
