/*
 * Builds a tree of plain Java objects from a typed value by looking up each value's datatype,
 * choosing the class registered for its qualified name, and setting bean properties from the
 * positional property values. Nested records are converted recursively, and arrays become Lists.
 * The indentation level only shapes the trace log.
 */
package com.torneno.ps.utils;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CDTClassMapper {

    private static final Logger LOG = Logger.getLogger(CDTClassMapper.class);

    /**
     * Entry point. The value of tv must be an Object[] of property values in the datatype's
     * property order.
     */
    public static Object fromTypedValue(TypeService ts, TypedValue tv, Map<QName, Class<?>> map) throws IOException,
        InstantiationException, IllegalAccessException, InvocationTargetException, InvalidTypeException {

        return fromTypedValue(ts, (tv.getInstanceType()).longValue(), (Object[]) tv.getValue(), map, 0);
    }

    /**
     * objValues[i] is paired with the i-th instance property by position, so it needs at least as
     * many entries as the type has properties. An unmapped qualified name stops the conversion
     * with an IOException.
     */
    private static Object fromTypedValue(TypeService ts, long typeId, Object[] objValues, Map<QName, Class<?>> map,
        int level) throws IOException, InstantiationException, IllegalAccessException, InvocationTargetException,
        InvalidTypeException {

        Datatype dType = ts.getType(typeId);
        QName qname = getQualifiedName(dType);
        NamedTypedValue[] ntvs = dType.getInstanceProperties();

        Class<?> clazz = map.get(qname);
        log(level, qname + " (" + clazz + ")");

        if (clazz == null) {
            throw new IOException("Unknown class for " + qname);
        }

        // The mapped class needs an accessible no-argument constructor.
        Object pojo = clazz.newInstance();

        for (int i = 0; i < ntvs.length; i++) {
            NamedTypedValue ntv = ntvs[i];
            Object value = objValues[i];

            // Arrays
            if (value instanceof Object[][]) {
                //
                // List of CDTs
                //
                List<Object> list = new ArrayList<Object>();

                // The property's type is a list type, and getTypeof gives the element record type
                // used for every entry.
                Datatype subDType = ts.getType(ntv.getInstanceType());

                for (Object[] subObjValues : (Object[][]) value) {

                    log(level + 1, ntv.getName() + " = [Object]");

                    list.add(fromTypedValue(ts, subDType.getTypeof().longValue(), subObjValues, map, level + 2));
                }

                BeanUtils.setProperty(pojo, ntv.getName(), list);

            } else if (value instanceof TypedValue[]) {
                //
                // List of CDTs
                //
                List<Object> list = new ArrayList<Object>();

                for (TypedValue subTv : (TypedValue[]) value) {

                    log(level + 1, ntv.getName() + " = [TypedValue]");

                    list.add(fromTypedValue(ts, subTv.getInstanceType().longValue(), (Object[]) subTv.getValue(), map,
                        level + 2));
                }

                BeanUtils.setProperty(pojo, ntv.getName(), list);

            } else if (value instanceof Object[] && value.getClass() != Object[].class) {
                //
                // List of primitives
                //

                log(level + 1, ntv.getName() + " = " + Arrays.toString((Object[]) value));

                BeanUtils.setProperty(pojo, ntv.getName(), new ArrayList<Object>(Arrays.asList((Object[]) value)));

            } else if (value instanceof Object[]) {
                //
                // CDTs
                //

                log(level + 1, ntv.getName() + " = [Primitive]");

                BeanUtils.setProperty(pojo, ntv.getName(), fromTypedValue(ts, ntv.getInstanceType().longValue(),
                    (Object[]) value, map, level + 1));
            } else {
                //
                // Primitives
                //

                log(level + 1, ntv.getName() + " = " + value);

                // Null values are skipped, so the bean keeps its constructor default.
                if (value != null) {
                    BeanUtils.setProperty(pojo, ntv.getName(), value);
                }
            }
        }

        return pojo;
    }

    /**
     * Names with a caret are looked up in the class map by the part before it, so entries must be
     * registered under that shortened name.
     */
    private static QName getQualifiedName(Datatype dType) {
        QName qname = dType.getQualifiedName();

        // Drop everything from the first caret onward
        final int caretIndex = qname.getLocalPart().indexOf(94);

        if (caretIndex != -1) {
            return new QName(qname.getNamespaceURI(), qname.getLocalPart().substring(0, caretIndex));
        }

        return qname;
    }

    private static void log(int level, String message) {
        LOG.trace(StringUtils.repeat("\t", level) + message);
    }
}
