package com.linecorp.toss.support;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Base class of value objects. equals, hashCode and toString are built by reflection over the
 * non-static, non-transient fields of the class and its superclasses, so two instances with the
 * same field values are equal (lists of items are compared with equals, checked items are kept in
 * sets).
 */
public class ObjectSupport {

    public ObjectSupport() {
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
