/*
 * Exposes the Package object of this class, for package name and manifest data.
 */
package com.obdevel.search.service.manage;

public final class ManagePackage {

    private ManagePackage() {
    }

    public static Package get() {
        return ManagePackage.class.getPackage();
    }

}
