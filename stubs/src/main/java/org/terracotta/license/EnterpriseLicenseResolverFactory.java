// Stand-in for org.terracotta.license.EnterpriseLicenseResolverFactory, a licence reader of an
// outside licence library that no public registry serves. Like its base, it never finds a licence.
package org.terracotta.license;

public class EnterpriseLicenseResolverFactory extends AbstractLicenseResolverFactory
{
}
