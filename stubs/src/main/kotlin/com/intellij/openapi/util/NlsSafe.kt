// Stand-in of the IDE host's marker for a string that needs no translation.
package com.intellij.openapi.util

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION,
        AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
annotation class NlsSafe
