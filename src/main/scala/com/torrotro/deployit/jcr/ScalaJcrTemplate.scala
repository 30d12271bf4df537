/*
 * Adapts a JcrTemplate so callers pass a plain Scala Session function.
 */
package com.torrotro.deployit.jcr

import javax.jcr.Session

class ScalaJcrTemplate(jcrTemplate: JcrTemplate) {

  def execute[T](callback: Session => T): T = jcrTemplate.execute[T](session => callback(session))
}
