/*
 * Non-instantiable holder that exposes the runtime Package object of the book service classes.
 */
package com.obdevel.search.service.book;

/**
 * book包管理器
 */
public final class BookPackage {

    private BookPackage() {
        // 防止被实例化
    }

    /**
     * 返回book包实例
     * 
     * @return 返得包实例
     */
    public static Package get() {
        return BookPackage.class.getPackage();
    }
}
