# Stand-in for the `rdbms/admin/catctl.pm` module of a database home, written for this project's tests.
# The code checks that it exists beside catctl.pl; the stand-in driver (catctl.pl) needs nothing from it.
package catctl;
1;
