package com.fendato.tvpilot;

/** Made by the build from the POM (filtered copy of src/main/buildconfig). */
public final class BuildConfig {
    public static final String VERSION_NAME = "${project.version}";

    private BuildConfig() {}
}
