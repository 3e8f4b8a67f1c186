/*
 * IOException subclass carrying only a message, so any IOException handler also catches it.
 */
package com.gallato.tasks.data

import java.io.IOException

class AccountAuthException(message: String) : IOException(message)
