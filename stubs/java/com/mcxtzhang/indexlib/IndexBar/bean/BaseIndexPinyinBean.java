// Small working replacement of the IndexBar library's BaseIndexPinyinBean, with only the members
// the app calls: a bean that names the text its index is built from.
package com.mcxtzhang.indexlib.IndexBar.bean;

/**
 * Base of beans shown in an indexed list; getTarget() is the text the index is built from.
 */
public abstract class BaseIndexPinyinBean {

    public abstract String getTarget();
}
