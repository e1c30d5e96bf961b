// Stand-in for the maker's PublicAPI marker annotation.
package com.beldetia.common.annotations;

import java.lang.annotation.Documented;

/** Marks public API. */
@Documented
public @interface PublicAPI {
}
