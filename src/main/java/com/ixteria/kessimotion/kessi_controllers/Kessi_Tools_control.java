package com.ixteria.kessimotion.kessi_controllers;

public class Kessi_Tools_control {

    /**
     * Length in seconds of the motion being exported.
     */
    public static float vid_sec;
}
