/*
 * Turns a classpath resource name into a File through this class's loader; an unknown name makes
 * getResource return null, so this throws NullPointerException.
 */
package com.garberen.persistence.test;

import java.io.File;

public class ResourceUtility {

    public File loadResource(String configurationFileName) {
        ClassLoader classLoader = this.getClass().getClassLoader();
        return new File(classLoader.getResource(configurationFileName).getFile());
    }
}
