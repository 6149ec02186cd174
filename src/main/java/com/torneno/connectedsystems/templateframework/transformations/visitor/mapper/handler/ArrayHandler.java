/*
 * Maps an object array element by element through the child callback, with each index as the path
 * segment. It returns a new Object[] of the same length and fills it in place of the input.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandleNodeFunction;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandlingAbility;

public class ArrayHandler<T, U extends Context<T>> extends AbstractNodeHandler<T,U> {

    @Override
    public Object handleNodeCore(Object node, HandleNodeFunction handleChild, U context) {
        Object[] objectAsArray = (Object[]) node;
        Object[] newArray = new Object[objectAsArray.length];

        for (int i=0; i< objectAsArray.length; i++) {
            T curr = (T) objectAsArray[i];
            Object convertedObject = handleChild.handle(curr, i);
            newArray[i] = convertedObject;
        }
        return newArray;
    }

    @Override
    public HandlingAbility canHandleNodeClass(Class nodeClass) {
        // Any reference-type array, such as String[], is assignable to Object[] and matches.
        // Primitive arrays such as int[] do not.
        return HandlingAbility.fromBoolean(Object[].class.isAssignableFrom(nodeClass));
    }
}
