package com.alnolor.lsf.copilot;

import androidx.core.content.FileProvider;

/*
* This doesn't do anything but provide access to FileProvider
* */
public class GenericFileProvider extends FileProvider {
}
