/*
 * Marks a request's type; PayOne payment builders set PAY_ONE.
 */
package ekwh.model.request;

public enum RequestType
{
    ICON_V2,
    PAY_ONE
}
