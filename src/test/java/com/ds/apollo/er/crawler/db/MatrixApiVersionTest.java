/*
 * Checks how Matrix version strings map to API versions: a string maps to the latest known release
 * not after it, comparisons follow release order, and a release before the oldest known one is
 * refused.
 */
package com.ds.apollo.er.crawler.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MatrixApiVersionTest
{
    @Test
    void versionStringsMapToTheLatestReleaseNotAfterThemInReleaseOrder()
    {
        assertEquals(MatrixApiVersion.R2023X, MatrixApiVersion.fromMatrixVersion("V6R2023x"));
        // A release between two gates keeps the features of the earlier one
        final MatrixApiVersion r2022 = MatrixApiVersion.fromMatrixVersion("V6R2022x.HF3");
        // A hotfix string of an in-between release still maps down to the earlier gate.
        assertEquals(MatrixApiVersion.R2020X, r2022);
        assertTrue(r2022.isLowerThan(MatrixApiVersion.R2023X));
        assertFalse(MatrixApiVersion.R2024X.isLowerThan(MatrixApiVersion.R2023X));
        assertTrue(MatrixApiVersion.fromMatrixVersion("R2026x").isGreaterThanOrEqualsTo(MatrixApiVersion.R2025X));
        // A release before the oldest gate has no version to fall back to, so it throws.
        assertThrows(IllegalArgumentException.class, () -> MatrixApiVersion.fromMatrixVersion("R2019x"));
    }
}
