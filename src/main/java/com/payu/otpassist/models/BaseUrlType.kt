/*
 * Constants for two kinds of base URL.
 */
package com.payu.otpassist.models

enum class BaseUrlType {
    SECURE, INFO
}
