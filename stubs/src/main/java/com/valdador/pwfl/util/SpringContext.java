/*
 * Stand-in for the host's Spring context: hands out the services of ServiceFactory.
 */
package com.valdador.pwfl.util;

public class SpringContext {

	public static <T> T getBean(Class<T> beanClass) {
		if (beanClass.isInstance(ServiceFactory.getDocumentClassService())) {
			return beanClass.cast(ServiceFactory.getDocumentClassService());
		}
		return beanClass.cast(ServiceFactory.getDocumentService());
	}
}
