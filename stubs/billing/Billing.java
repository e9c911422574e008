// Stands in for the operator billing service: it always answers unpaid.
package billing;

public final class Billing
{
    private static boolean paid;

    /** 请求计费, 返回是否付费成功 */
    public static boolean pay(int product)
    {
        return paid;
    }

    /** only a test's own call changes the answer */
    public static void setPaid(boolean answer)
    {
        paid = answer;
    }
}
